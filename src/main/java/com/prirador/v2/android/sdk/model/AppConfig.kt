package com.prirador.v2.android.sdk.model

/**
 * Names the login source of a request, e.g. "GOOGLE_SDK" or "FACEBOOK_SDK".
 */
class AppConfig(private val source: String) {
    fun source(): String = source

    companion object {
        fun of(channel: String) = AppConfig(channel)
    }
}
