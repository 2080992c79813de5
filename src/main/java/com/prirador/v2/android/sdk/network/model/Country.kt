/*
 * Gson model of a country's JSON code and name; both nullable.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("code")
    val code: String?,
    @SerializedName("name")
    val name: String?
)
