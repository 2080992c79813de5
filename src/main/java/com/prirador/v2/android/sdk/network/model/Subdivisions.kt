/*
 * Gson-mapped code and name pair; either is null when absent.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

data class Subdivisions(
    @SerializedName("code")
    val code: String?,
    @SerializedName("name")
    val name: String?
)
