/*
 * Holds campaign attribution details, mapped by Gson from snake_case JSON keys to camelCase
 * properties through SerializedName. Timestamps such as installed_at and store_click_at stay raw
 * strings.
 */
package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

/**
 * The null defaults on the ad set and creative fields apply only when Kotlin code builds this
 * object, since Gson fills fields without calling this constructor.
 */
data class CampaignData(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("ad_network")
    val adNetwork: String?,
    @SerializedName("type")
    val type: String,
    @SerializedName("installed_at")
    val installedAt: String,
    @SerializedName("store_click_at")
    val storeClickAt: String?,
    @SerializedName("group_name")
    val groupName: String,
    @SerializedName("asset_name")
    val assetName: String,
    @SerializedName("asset_group_name")
    val assetGroupName: String,
    @SerializedName("ad_network_campaign_id")
    val adNetworkCampaignId: String? = null,
    @SerializedName("ad_set_id")
    val adSetId: String? = null,
    @SerializedName("ad_set_name")
    val adSetName: String? = null,
    @SerializedName("ad_creative_id")
    val adCreativeId: String? = null,
    @SerializedName("ad_creative_name")
    val adCreativeName: String? = null,
)
