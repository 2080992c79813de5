package com.prirador.v2.android.sdk.model

/**
 * The step of the flow that produced an [AuthResult].
 */
enum class AuthSource {
    ONETAP,
    OTP_AUTO_READ,
    INITIATE,
    VERIFY,
    AUTH_TERMINATED
}
