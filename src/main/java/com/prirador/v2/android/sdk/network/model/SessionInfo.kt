/*
 * Holds session credentials read by Gson under the annotated keys, and turns them back into an
 * org.json object with those same keys.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

import org.json.JSONException
import org.json.JSONObject

data class SessionInfo(
    @SerializedName("refreshToken")
    val refreshToken: String,
    @SerializedName("sessionId")
    val sessionId: String? = null,
    @SerializedName("sessionToken")
    val sessionToken: String,
    @SerializedName("sessionTokenJWT")
    val sessionTokenJWT: String?,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("refreshToken", refreshToken)
        // Null optional fields are left out instead of being written as JSON null, so readers must
        // treat a missing key as absent.
        sessionId?.let { json.put("sessionId", it) }
        json.put("sessionToken", sessionToken)
        sessionTokenJWT?.let { json.put("sessionTokenJWT", it) }
        return json
    }
}
