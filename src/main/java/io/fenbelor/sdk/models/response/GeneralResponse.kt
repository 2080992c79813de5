/*
 * Open base for responses that carry optional IP location data, a deeplink and a root_domain flag,
 * each defaulting to null.
 */
package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

open class GeneralResponse(
    @SerializedName("ip_location_data")
    val ipLocationData: IPLocationData? = null,
    @SerializedName("deeplink")
    val deeplink: String? = null,
    @SerializedName("root_domain")
    val rootDomain: Boolean? = null,
)
