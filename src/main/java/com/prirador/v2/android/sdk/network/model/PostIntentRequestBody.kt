package com.prirador.v2.android.sdk.network.model

import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.google.gson.annotations.SerializedName

/**
 * uid is read from PriradorSdkManager when the body is built; a blank value is sent as null.
 */
data class PostIntentRequestBody(
    val channel: String,
    val email: String?,
    val hasWhatsapp: String,
    val identifierType: String,
    val metadata: String,
    val mobile: String?,
    val selectedCountryCode: String?,
    val silentAuthEnabled: Boolean,
    var triggerWebauthn: Boolean,
    val uid: String? = PriradorSdkManager.getUid().takeUnless { it.isNullOrBlank() },
    val expiry: String? = null,
    val deliveryMethod: String? = null,
    val otpLength: String? = null,
    val uiIds: List<String>? = null,
    val requestId: String? = null,
    val clientMetaData: String? = null,
    val asId: String?,
    val isAutoIntent: Boolean = true
) {
    // -1 means no device lock capability is reported (WebAuthn not triggered)
    @field:SerializedName("deviceLockCapability")
    var deviceLockCapability: Int = if (triggerWebauthn) PriradorSdkManager.config.checkBiometricStatus() else -1

    // Change triggerWebauthn through this method so deviceLockCapability stays -1 exactly when
    // WebAuthn is off.
    fun setWebAuthnFallback(isFallback: Boolean) {
        if (isFallback) {
            triggerWebauthn = false
            deviceLockCapability = -1
        } else {
            triggerWebauthn = true
            // The capability is read from config again here, not reused from construction.
            deviceLockCapability = PriradorSdkManager.config.checkBiometricStatus()
        }
    }
}
