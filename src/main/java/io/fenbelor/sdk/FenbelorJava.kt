package io.fenbelor.sdk

import android.content.Context
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.models.response.AttributionData
import io.fenbelor.sdk.models.response.DeeplinkData
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * FenbelorJava - Thread-safe Java API wrapper for Fenbelor SDK
 * 
 * This class provides a Java-friendly wrapper around the Kotlin FenbeLor SDK.
 * Asynchronous calls run on an internal coroutine scope and report their outcome
 * through an optional FenbeLorCallback.
 * 
 * Usage from Java:
 * ```java
 * FenbelorJava fenbelor = FenbelorJava.getInstance();
 * fenbelor.init(context, token);
 * fenbelor.trackEvent("button_click");
 * ```
 */
class FenbelorJava private constructor() {
    
    /**
     * The SDK reference is fixed when the wrapper is built. Each new wrapper created after
     * destroy() fetches it again.
     */
    private val sdk: FenbeLor = FenbeLor.getInstance()
    /**
     * SupervisorJob keeps one failed call from cancelling the scope and its other calls.
     * Dispatchers.Default is a thread pool, so every callback below runs on a background thread,
     * never the main thread, and Java callers must switch threads themselves before touching UI.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    /**
     * Initializes the Fenbelor SDK.
     * 
     * @param context Android Context used for SDK configuration
     * @param token Authentication token for Fenbelor services  
     * @param link Optional deep link URL for attribution tracking
     * @param source Optional source identifier for attribution tracking
     * @param secretKey Optional secret key for authentication
     * @param keyId Optional key ID for authentication
     * @param debug Optional debug
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun init(
        context: Context,
        token: String,
        link: String? = null,
        source: String? = null,
        secretKey: String? = null,
        keyId: String? = null,
        debug: Boolean? = false,
        callback: FenbeLorCallback<Void?>? = null) {
        // This returns at once and init finishes later. Calls launched right after it can run in
        // parallel on the pool, in any order, so they may reach the SDK before init has completed.
        // Wait for onSuccess before calling them.
        scope.launch {
            try {
                val result = sdk.init(context, token, link, source, secretKey, keyId, debug)
                if (result.isSuccess) {
                    // The callback type is Void?, so success always carries null.
                    callback?.onSuccess(null)
                } else {
                    // The Result can fail without a message, so a fixed text stands in. Both a
                    // failed Result and a thrown exception end in onError with the same fallback
                    // text, so callers cannot tell the two apart.
                    callback?.onError(result.exceptionOrNull()?.message ?: "Init failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Init failed")
            }
        }
    }
    
    /**
     * Signup user with user details
     * 
     * @param userData User data request containing user details
     * @param additionalData Optional additional signup data
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun signup(
        userData: UserDataRequest, 
        additionalData: Map<String, Any?>? = null,
        callback: FenbeLorCallback<Void?>? = null) {
        scope.launch {
            try {
                val result = sdk.signup(userData, additionalData)
                if (result.isSuccess) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onError(result.exceptionOrNull()?.message ?: "Signup failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Signup failed")
            }
        }
    }
    
    /**
     * Set user data
     * 
     * @param userData User data request containing user details
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun setUserData(
        userData: UserDataRequest,
        callback: FenbeLorCallback<Void?>? = null) {
        scope.launch {
            try {
                val result = sdk.setUserData(userData)
                if (result.isSuccess) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onError(result.exceptionOrNull()?.message ?: "Set user data failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Set user data failed")
            }
        }
    }

    /**
     * Set additional integration data
     * 
     * @param integrationData Integration data request containing additional information
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun setAdditionalData(
        integrationData: IntegrationData,
        callback: FenbeLorCallback<Void?>? = null) {
        scope.launch {
            try {
                val result = sdk.setAdditionalData(integrationData)
                if (result.isSuccess) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onError(result.exceptionOrNull()?.message ?: "Set additional data failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Set additional data failed")
            }
        }
    }
    
    /**
     * Capture payment information
     * 
     * @param paymentData Payment request data
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun capturePayment(
        paymentData: CapturePaymentRequest,
        callback: FenbeLorCallback<Void?>? = null) {
        scope.launch {
            try {
                val result = sdk.capturePayment(paymentData)
                if (result.isSuccess) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onError(result.exceptionOrNull()?.message ?: "Capture payment failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Capture payment failed")
            }
        }
    }
    
    /**
     * Remove payment information
     * 
     * @param removePayment Payment removal request data
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun removePayment(
        removePayment: RemovePaymentRequest,
        callback: FenbeLorCallback<Void?>? = null) {
        scope.launch {
            try {
                val result = sdk.removePayment(removePayment)
                if (result.isSuccess) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onError(result.exceptionOrNull()?.message ?: "Remove payment failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Remove payment failed")
            }
        }
    }
    
    /**
     * Track custom events from the app
     * 
     * @param eventName Name of the event to track
     * @param eventData Optional additional event data
     * @param eventId Optional event identifier
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun trackEvent(
        eventName: String, 
        eventData: Map<String, Any?>? = null, 
        eventId: String? = null,
        callback: FenbeLorCallback<Void?>? = null) {
        scope.launch {
            try {
                val result = sdk.trackEvent(eventName, eventData, eventId)
                if (result.isSuccess) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onError(result.exceptionOrNull()?.message ?: "Track event failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Track event failed")
            }
        }
    }
    
    /**
     * Set push notification token
     * 
     * @param pushToken Push token from the notification service
     * @param callback Optional callback to handle success or error
     */
    @JvmOverloads
    fun setPushToken(pushToken: String, callback: FenbeLorCallback<Void?>? = null) {
        scope.launch {
            try {
                val result = sdk.setPushToken(pushToken)
                if (result.isSuccess) {
                    callback?.onSuccess(null)
                } else {
                    callback?.onError(result.exceptionOrNull()?.message ?: "Set push token failed")
                }
            } catch (e: Exception) {
                callback?.onError(e.message ?: "Set push token failed")
            }
        }
    }
    
    /**
     * Get attribution data for the current user
     * 
     * @param callback Callback to handle success or error with attribution data
     */
    fun getAttributionData(callback: FenbeLorCallback<AttributionData?>) {
        scope.launch {
            try {
                val result = sdk.getAttributionData()
                if (result.isSuccess) {
                    // Success may still deliver null if the SDK returns no attribution data. The
                    // callback is required here because the result is the point of the call.
                    callback.onSuccess(result.getOrNull())
                } else {
                    callback.onError(result.exceptionOrNull()?.message ?: "Get attribution data failed")
                }
            } catch (e: Exception) {
                callback.onError(e.message ?: "Get attribution data failed")
            }
        }
    }
    
    /**
     * Handle deeplink and return parsed data.
     * 
     * @param deeplinkUrl Full URL string
     * @param callback Callback to handle success or error with parsed deeplink data
     */
    fun handleDeeplink(deeplinkUrl: String?, callback: FenbeLorCallback<DeeplinkData?>) {
        scope.launch {
            try {
                // A null URL is passed on unchanged. Any rejection comes back through onError.
                val result = sdk.handleDeeplink(deeplinkUrl)
                if (result.isSuccess) {
                    callback.onSuccess(result.getOrNull())
                } else {
                    callback.onError(result.exceptionOrNull()?.message ?: "Handle deeplink failed")
                }
            } catch (e: Exception) {
                callback.onError(e.message ?: "Handle deeplink failed")
            }
        }
    }
    
    /**
     * Enable or disable PII hashing
     * 
     * @param enabled Whether PII hashing should be enabled
     */
    fun enablePIIHashing(enabled: Boolean) {
        // This runs synchronously on the caller's thread, outside the coroutine scope, and still
        // works after destroy().
        sdk.enablePIIHashing(enabled)
    }
    
    /**
     * Check if PII hashing is enabled
     * 
     * @return True if PII hashing is enabled
     */
    fun isPIIHashingEnabled(): Boolean {
        return sdk.isPIIHashingEnabled()
    }
    
    /**
     * Set disable AAID collection
     * 
     * @param disabled Whether AAID collection should be disabled
     */
    fun setDisableAaidCollection(disabled: Boolean) {
        sdk.setDisableAaidCollection(disabled)
    }
    
    /**
     * Check if AAID collection is disabled
     * 
     * @return True if AAID collection is disabled
     */
    fun isAaidCollectionDisabled(): Boolean {
        return sdk.isAaidCollectionDisabled()
    }
    
    /**
     * Hash string with SHA256
     * 
     * @param input String to hash
     * @return SHA256 hash of input
     */
    @Throws(NoSuchAlgorithmException::class)
    fun hashWithSHA256(input: String): String {
        // @Throws makes this a checked exception for Java callers, who must catch or declare it.
        // It is thrown synchronously, not reported through a callback.
        return sdk.hashWithSHA256(input)
    }
    
    /**
     * Clean up SDK resources. Call this when the SDK is no longer needed.
     */
    fun destroy() {
        // The scope is cancelled before the SDK is torn down, so pending calls are cancelled
        // first. A cancelled scope starts no new coroutines, so later calls on this object do
        // nothing and their callbacks never fire.
        scope.coroutineContext.cancel()
        sdk.destroy()
        // Clearing the singleton makes the next getInstance() build a fresh wrapper with a live
        // scope. Any reference kept to this object stays inert.
        instance = null
    }
    
    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked first read in
         * getInstance() on other threads.
         */
        @Volatile
        private var instance: FenbelorJava? = null
        
        /**
         * Get the singleton instance of FenbelorJava.
         * This ensures only one instance exists across the entire app with double-checked locking for thread safety.
         * 
         * @return The singleton FenbelorJava instance
         */
        @JvmStatic
        fun getInstance(): FenbelorJava {
            // Double-checked locking. The first read skips the lock once the instance exists, and
            // the second read inside the lock stops two threads that both saw null from each
            // building a wrapper.
            return instance ?: synchronized(this) {
                instance ?: FenbelorJava().also { instance = it }
            }
        }
    }
}
