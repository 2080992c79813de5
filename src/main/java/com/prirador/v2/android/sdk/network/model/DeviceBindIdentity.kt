package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * carrier and dbiId have defaults, so only type and value need to be supplied.
 */
data class DeviceBindIdentity(
    @c_2("type")
    val type: String,
    @c_2("value")
    val value: String,
    @c_2("carrier")
    val carrier: String? = null,
    @c_2("dbiId")
    val dbiId: String = ""
)
