package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName as c_2

/**
 * The server's answer to initialize: the install's campaign, if attributed.
 */
class AttributionData(
    @c_2("campaign_data")
    val campaignData: CampaignData? = null,
    ipLocationData: IPLocationData? = null,
    deeplink: String? = null,
    rootDomain: Boolean? = null,
) : GeneralResponse(ipLocationData, deeplink, rootDomain)
