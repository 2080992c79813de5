package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field is nullable, so callers must handle any part of the location being absent.
 */
data class IpLocation(
    @c_2("city")
    val city: City?,
    @c_2("continent")
    val continent: Continent?,
    @c_2("country")
    val country: Country?,
    @c_2("latitude")
    val latitude: Double?,
    @c_2("longitude")
    val longitude: Double?,
    @c_2("postalCode")
    val postalCode: String?,
    @c_2("subdivisions")
    val subdivisions: Subdivisions?
)
