/*
 * Writes messages and throwables to Logcat under one tag, only while
 * SdkManager.isHeadlessEnabled() returns true; logWithThrowable discards its input.
 */
package app.device

import android.util.Log
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager

object Logger {

    fun logDebug(message: String) {
        if (SdkManager.isHeadlessEnabled()) {
            Log.d("AcmeauthV2", message)
        }
    }

    /**
     * Same text as logError, but at debug level instead of error level.
     */
    fun logDebugException(throwable: Throwable) {
        if (SdkManager.isHeadlessEnabled()) {
            Log.d("AcmeauthV2", "ACMEAUTH EXCEPTION: ${throwable.message}", throwable)
        }
    }

    fun logError(throwable: Throwable) {
        if (SdkManager.isHeadlessEnabled()) {
            Log.e("AcmeauthV2", "ACMEAUTH EXCEPTION: ${throwable.message}", throwable)
        }
    }

    fun logWithThrowable(message: String, throwable: Throwable) {
        // No-op.
    }
}
