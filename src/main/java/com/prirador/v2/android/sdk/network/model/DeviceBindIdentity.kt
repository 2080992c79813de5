/*
 * Gson maps the type, value, carrier and dbiId keys. Carrier and dbiId have constructor defaults,
 * while type and value are required.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

data class DeviceBindIdentity(
    @SerializedName("type")
    val type: String,
    @SerializedName("value")
    val value: String,
    @SerializedName("carrier")
    val carrier: String? = null,
    @SerializedName("dbiId")
    val dbiId: String = ""
)
