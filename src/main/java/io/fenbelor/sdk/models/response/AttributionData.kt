package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to initialize: the install's campaign, if attributed.
 */
class AttributionData(
    @SerializedName("campaign_data")
    val campaignData: CampaignData? = null,
    ipLocationData: IPLocationData? = null,
    deeplink: String? = null,
    rootDomain: Boolean? = null,
) : GeneralResponse(ipLocationData, deeplink, rootDomain)
