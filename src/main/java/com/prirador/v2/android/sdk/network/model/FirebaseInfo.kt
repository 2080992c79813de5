/*
 * Wraps a Firebase token for sending as JSON.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

internal data class FirebaseInfo(
    val firebaseToken: String
) {
    /**
     * Each call returns a fresh object whose only key is firebaseToken.
     */
    fun toJson(): JSONObject {
        return JSONObject().also {
            it.put("firebaseToken", firebaseToken)
        }
    }
}
