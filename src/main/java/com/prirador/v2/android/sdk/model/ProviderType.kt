package com.prirador.v2.android.sdk.model

/**
 * A login provider, named as its channel. Besides the Facebook and Google ones, any other name
 * (e.g. "OTP") is a provider too, one that starts no SSO flow.
 */
data class ProviderType(val name: String) {
    companion object {
        val FACEBOOK_SDK = ProviderType("FACEBOOK_SDK")
        val FACEBOOK = ProviderType("FACEBOOK")
        val GOOGLE_SDK = ProviderType("GOOGLE_SDK")
        val GMAIL = ProviderType("GMAIL")

        fun valueOf(name: String) = ProviderType(name)
        fun toTypeName(type: ProviderType): String = type.name
    }
}
