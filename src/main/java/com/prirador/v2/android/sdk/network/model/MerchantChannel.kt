/*
 * Merchant channel flags, where a null silent-auth value means the flag was never set.
 */
package com.prirador.v2.android.sdk.network.model

data class MerchantChannel(
    val isSilentAuthEnabled: Boolean? = null
)
