/*
 * Holds one verified contact identity with its verification details. toJson builds the matching
 * org.json object by hand, using the same key names as the properties.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONArray
import org.json.JSONObject

data class Identity(
    val channel: String,
    val identityType: String,
    val identityValue: String,
    val methods: List<String>,
    val verified: Boolean,
    val verifiedAt: String,
    val picture: String?,
    val isCompanyEmail: Boolean?,
    val providerMetadata: Map<String, Any?>?
){
    /**
     * A null picture or isCompanyEmail is left out of the object rather than written as JSON null,
     * because org.json's put removes the key for a null value. providerMetadata is skipped
     * explicitly for the same result.
     */
    fun toJson(): JSONObject {
        val jsonObject: JSONObject = JSONObject()
        jsonObject.put("channel", channel)
        jsonObject.put("identityType", identityType)
        jsonObject.put("identityValue", identityValue)
        jsonObject.put("methods", JSONArray(methods))
        jsonObject.put("verified", verified)
        jsonObject.put("verifiedAt", verifiedAt)
        jsonObject.put("picture", picture)
        jsonObject.put("isCompanyEmail", isCompanyEmail)
        if (providerMetadata != null) {
            val metadataObject: JSONObject = JSONObject(providerMetadata)
            jsonObject.put("providerMetadata", metadataObject)
        }
        return  jsonObject
    }
}
