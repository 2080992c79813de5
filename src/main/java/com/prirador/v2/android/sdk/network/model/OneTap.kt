/*
 * Models a finished login and serializes it to JSONObject, nesting the JSON that Data builds for
 * the token, the user and the identities.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The finished login: the user's token and identities, and the session tokens when the merchant
 * uses sessions.
 */
data class OneTap(
    val status: String?,
    val requestId: String?,
    val data: Data?,
    val sessionInfo: SessionInfo?
) {
    data class Data(
        val token: String,
        val userId: String,
        val identities: List<Identity>?
    ) {
        /**
         * identities is always written as an array, so a null list becomes an empty one.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("token", token)
            .put("userId", userId)
            .put("identities", JSONArray().also { array -> identities?.forEach { array.put(it.toJson()) } })
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        // Each null field is left out of the object rather than written as JSON null.
        status?.let { json.put("status", it) }
        requestId?.let { json.put("requestId", it) }
        data?.let { json.put("data", it.toJson()) }
        sessionInfo?.let { json.put("sessionInfo", it.toJson()) }
        return json
    }
}
