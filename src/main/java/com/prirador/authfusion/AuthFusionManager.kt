/*
 * Base class that forwards named JSON events to one optional listener and writes debug logs under
 * a fixed tag, but only while isDebugLogging is true.
 */
package com.prirador.authfusion

import android.util.Log
import org.json.JSONObject

abstract class AuthFusionManager {

    var onEventReceivedCallback: ((String, JSONObject) -> Unit)? = null
    var isDebugLogging = false

    /**
     * Does nothing when no callback is set, and the params default to an empty JSON object.
     */
    fun pushEvent(eventName: String, eventParams: JSONObject = JSONObject()) {
        onEventReceivedCallback?.invoke(eventName, eventParams)
    }

    /**
     * The lambda only runs when logging is on, so the message is not built otherwise.
     */
    inline fun log(callback: () -> String) {
        if (isDebugLogging) {
            Log.d("PriradorFusion", callback())
        }
    }

    inline fun logException(callback: () -> Pair<String?, Throwable?>) {
        if (isDebugLogging) {
            val pair = callback()
            val text = pair.first ?: "Auth Fusion Debug Log"
            val exception = pair.second
            if (exception != null) {
                Log.d("PriradorFusion", text, exception)
            } else {
                Log.d("PriradorFusion", text)
            }
        }
    }
}
