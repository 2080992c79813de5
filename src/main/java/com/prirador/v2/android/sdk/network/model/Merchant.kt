/*
 * Merchant settings whose channel defaults to null, so Kotlin callers may leave it out.
 */
package com.prirador.v2.android.sdk.network.model

data class Merchant(
    val config: Config?,
    val channel: MerchantChannel? =  null
)
