package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName as c_2

/**
 * Every parameter defaults to null, so subclasses and no-argument construction supply nothing.
 */
open class GeneralResponse(
    @c_2("ip_location_data")
    val ipLocationData: IPLocationData? = null,
    @c_2("deeplink")
    val deeplink: String? = null,
    @c_2("root_domain")
    val rootDomain: Boolean? = null,
)
