/*
 * Gson reads the JSON key name into this nullable city name.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

data class City(
    @SerializedName("name")
    val name: String?
)
