package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * All three fields are nullable, so an absent identity list arrives as null rather than empty.
 */
data class MerchantConfigResponse(
    @c_2("merchant")
    val merchant: Merchant?,

    @c_2("deviceBindIdentity")
    val deviceBindIdentities: List<DeviceBindIdentity>?,

    @c_2("deviceBindingTnc")
    val deviceBindingTnc: TermsAndConditions?
)
