package com.prirador.v2.android.sdk.model

enum class ProviderType {
    FACEBOOK_SDK,
    FACEBOOK,
    GOOGLE_SDK,
    GMAIL;

    companion object {
        fun toTypeName(type: ProviderType): String = type.name
    }
}
