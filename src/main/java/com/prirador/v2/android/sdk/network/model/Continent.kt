package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * code is nullable, so code reading it must handle null.
 */
data class Continent(
    @c_2("code")
    val code: String?
)
