/*
 * Gson reads the JSON key code into this nullable continent code.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

data class Continent(
    @SerializedName("code")
    val code: String?
)
