/*
 * Holds a user's optional contact fields and a required uid, and converts them to an org.json
 * object.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONException
import org.json.JSONObject

data class User(
    val email: String?,
    val mobile: String?,
    val name: String?,
    val uid: String
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        // Null fields are skipped, so the result always has uid but may lack the rest.
        email?.let { json.put("email", it) }
        mobile?.let { json.put("mobile", it) }
        name?.let { json.put("name", it) }
        json.put("uid", uid)
        return json
    }
}
