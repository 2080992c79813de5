/*
 * Carries device and browser attributes and turns them into an org.json JSONObject whose keys
 * match the property names.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class DeviceInfo(
    val browser: String,
    val connection: String,
    val cookieEnabled: Boolean,
    val cpuArchitecture: String,
    val devicePixelRatio: Double,
    val fontFamily: String,
    val language: String,
    val platform: String,
    val screenColorDepth: Int,
    val screenHeight: Int,
    val screenWidth: Int,
    val timezoneOffset: Int,
    val userAgent: String,
    val vendor: String
) {
    /**
     * Builds a new JSONObject on each call, putting all fourteen properties under keys equal to
     * their names. Every property is non-null, so no key is left out.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("browser", browser)
        json.put("connection", connection)
        json.put("cookieEnabled", cookieEnabled)
        json.put("cpuArchitecture", cpuArchitecture)
        // JSONObject.put throws JSONException if devicePixelRatio is NaN or infinite.
        json.put("devicePixelRatio", devicePixelRatio)
        json.put("fontFamily", fontFamily)
        json.put("language", language)
        json.put("platform", platform)
        json.put("screenColorDepth", screenColorDepth)
        json.put("screenHeight", screenHeight)
        json.put("screenWidth", screenWidth)
        json.put("timezoneOffset", timezoneOffset)
        json.put("userAgent", userAgent)
        json.put("vendor", vendor)
        return json
    }
}
