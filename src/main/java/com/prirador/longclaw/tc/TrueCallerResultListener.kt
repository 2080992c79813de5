package com.prirador.longclaw.tc

/**
 * startAuthentication suspends and needs a coroutine; the result callbacks do not.
 */
interface TrueCallerResultListener {
    suspend fun startAuthentication()
    fun onSuccess(data: OTOAuthData)
    fun onFailure(error: OTOAuthError)
    fun onVerificationRequired(error: OTOAuthError)
}
