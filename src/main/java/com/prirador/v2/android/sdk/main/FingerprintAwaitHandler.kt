package com.prirador.v2.android.sdk.main

import app.device.Logger
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.model.FlowState
import kotlinx.coroutines.Deferred
import org.json.JSONObject

/**
 * Awaits pending jobs and then delivers the authentication result through the response callback.
 *
 * For ONETAP responses the device fingerprinting job may be awaited first. If the response
 * callback is not set, an error is logged and the result is not delivered.
 *
 * @param impl The service instance holding the callback and fingerprinting state.
 * @param response The authentication result to be sent back via the response callback.
 * @param fingerprintJob A job to await before handling the response, if any.
 */
internal suspend fun handleFingerprintAwait(impl: PriradorServiceImpl, response: AuthResult, fingerprintJob: Deferred<*>?) {
    // Wait for the pending job, if one has been started
    fingerprintJob?.await()

    // For ONETAP responses, handle the device fingerprinting job
    if (response.source == AuthSource.ONETAP) {
        // Captured before flowState is reset to NONE below.
        val isSyncType = impl.flowState == FlowState.SYNC
        // Read once so the checks use this job even after impl.fingerprintJob is cleared.
        val fingerprintAwaitJob = impl.fingerprintJob
        if (fingerprintAwaitJob != null) {
            val params = JSONObject()
            params.put("isSyncType", isSyncType)
            // A snapshot taken before any await, so it shows whether the job had already finished.
            params.put("isCompleted", fingerprintAwaitJob.isCompleted)
            params.put("isIntelligenceInit", impl.deviceIntelligence.isActive())
            PriradorSdkManager.sendEvent("native_auth_fp_job_awaiting", params)
        }

        // If it's a sync type and the job is not completed, await it
        if (isSyncType && fingerprintAwaitJob != null &&
            !fingerprintAwaitJob.isCompleted && impl.deviceIntelligence.isActive()
        ) {
            try {
                // A fingerprinting failure is only logged, and the response is still delivered.
                fingerprintAwaitJob.await()
            } catch (e: Throwable) {
                Logger.logDebug("Device fingerprinting await failed: ${e.message}")
            }
        }

        // Reset the related data after processing
        PriradorSdkManager.setWebAuthnData(null)
        // This state is cleared only for ONETAP responses, and other sources leave it untouched.
        impl.fingerprintJob = null
        impl.flowState = FlowState.NONE
    }

    // Ensure the response callback is set before invoking
    if (impl.responseCallback == null) {
        // The result is dropped rather than queued, and any ONETAP state has already been reset.
        val exception = Throwable(
            "Cannot invoke response because response callback is not set. Please set the response callback to receive responses."
        )
        Logger.logError(exception)
        return
    }

    // Log the response and invoke the callback
    Logger.logDebug(response.toString())
    impl.responseCallback?.invoke(response)
}
