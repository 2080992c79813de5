/*
 * Gson model of the merchant configuration response. The singular JSON key deviceBindIdentity
 * fills the deviceBindIdentities list, and every part may be null.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

data class MerchantConfigResponse(
    @SerializedName("merchant")
    val merchant: Merchant?,

    @SerializedName("deviceBindIdentity")
    val deviceBindIdentities: List<DeviceBindIdentity>?,

    @SerializedName("deviceBindingTnc")
    val deviceBindingTnc: TermsAndConditions?
)
