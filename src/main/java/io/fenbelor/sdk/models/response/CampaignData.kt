package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName as c_2

/**
 * Of the first nine properties, only adNetwork and storeClickAt may be null. The last five default
 * to null, so callers constructing this may omit them.
 */
data class CampaignData(
    @c_2("id")
    val id: String,
    @c_2("name")
    val name: String,
    @c_2("ad_network")
    val adNetwork: String?,
    @c_2("type")
    val type: String,
    @c_2("installed_at")
    val installedAt: String,
    @c_2("store_click_at")
    val storeClickAt: String?,
    @c_2("group_name")
    val groupName: String,
    @c_2("asset_name")
    val assetName: String,
    @c_2("asset_group_name")
    val assetGroupName: String,
    @c_2("ad_network_campaign_id")
    val adNetworkCampaignId: String? = null,
    @c_2("ad_set_id")
    val adSetId: String? = null,
    @c_2("ad_set_name")
    val adSetName: String? = null,
    @c_2("ad_creative_id")
    val adCreativeId: String? = null,
    @c_2("ad_creative_name")
    val adCreativeName: String? = null,
)
