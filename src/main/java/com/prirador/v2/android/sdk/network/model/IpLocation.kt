/*
 * IP-based geolocation result read by Gson. Every field is nullable, so any part the response
 * leaves out stays null and must be checked separately.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

data class IpLocation(
    @SerializedName("city")
    val city: City?,
    @SerializedName("continent")
    val continent: Continent?,
    @SerializedName("country")
    val country: Country?,
    @SerializedName("latitude")
    val latitude: Double?,
    @SerializedName("longitude")
    val longitude: Double?,
    @SerializedName("postalCode")
    val postalCode: String?,
    @SerializedName("subdivisions")
    val subdivisions: Subdivisions?
)
