package com.prirador.v2.android.sdk.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a Google or Facebook SDK login needs, taken from the server's redirect.
 */
data class SdkAuthParams(
    val nonce: String,
    val clientId: String,
    val appConfig: AppConfig,
    val scopes: List<String>
) {
    val providerType: ProviderType get() = ProviderType.valueOf(appConfig.source())

    fun start(): JSONObject = JSONObject()
        .put("nonce", nonce)
        .put("clientId", clientId)
        .put("scopes", JSONArray(scopes))
}
