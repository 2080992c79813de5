/*
 * Receives authentication outcomes, either awaited as a deferred error-or-data pair or pushed
 * through callbacks.
 */
package com.prirador.longclaw.tc

import kotlinx.coroutines.CompletableDeferred

interface TrueCallerResultListener {
    suspend fun startAuthentication(): CompletableDeferred<Pair<OTOAuthError?, OTOAuthData?>>
    fun onSuccess(data: OTOAuthData)
    fun onFailure(error: OTOAuthError)
    /**
     * Unlike onFailure, the error passed here may be null.
     */
    fun onVerificationRequired(error: OTOAuthError?)
}
