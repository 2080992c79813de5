package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * name is nullable, so code reading it must handle null.
 */
data class City(
    @c_2("name")
    val name: String?
)
