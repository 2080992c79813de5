/*
 * Turns each SDK call into a named operation with a string-keyed payload and first tries to hand
 * it to FenbeLorWorkRequest.enqueue. The calls cover initialize, deeplink handling, signup, user
 * and payment updates, events and the push token. If enqueueing throws, the same operation name
 * and payload go straight to ApiExecutor.executeApiCall, so either path carries identical data.
 * Each enqueue method returns true when one path finishes without throwing, and false only when
 * both throw. Apart from the require checks on installInstanceId, exceptions from both paths are
 * caught and logged, and private helpers flatten request objects into plain maps before either
 * path runs.
 */
package io.fenbelor.sdk.work

import android.content.Context
import android.util.Log
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.network.ApiExecutor

/**
 * Scheduler for API work requests
 * Enqueues API operations as work requests
 * with fallback to direct API calls
 */
object ApiWorkScheduler {
    /**
     * One tag for every message here, so the queued path, the fallback path and cancellation can
     * be filtered together in logcat.
     */
    private const val TAG = "ApiWorkScheduler"

    /**
     * Cancel all pending work requests
     */
    fun cancelAllWork() {
        // Failures are logged and swallowed, so the caller gets no signal either way, and this
        // method has no direct-call fallback.
        try {
            // A single call with no operation name, so it is not limited to one kind of request.
            FenbeLorWorkRequest.cancelAll()
            Log.d(TAG, "Cancelled all pending work requests")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cancel work requests", e)
        }
    }

    // Helper functions to convert complex objects to maps for serialization
    private fun capturePaymentToMap(paymentData: CapturePaymentRequest): Map<String, Any?> =
        mapOf(
            "paymentId" to paymentData.paymentId,
            "userId" to paymentData.userId,
            "amount" to paymentData.amount,
            "type" to paymentData.type.value,
            "status" to paymentData.status.value,
            "eventData" to paymentData.eventData,
        )

    /**
     * Carries just the two identifiers, so the remove payload nests as {removeData={paymentId,
     * userId}}.
     */
    private fun removePaymentToMap(removeData: RemovePaymentRequest): Map<String, Any?> =
        mapOf(
            "paymentId" to removeData.paymentId,
            "userId" to removeData.userId,
        )

    /**
     * Shared by signup and set_user_data, so both send the same userData shape. A field added to
     * UserDataRequest but not here is left out of both. Null fields stay in the map as null
     * entries, unlike the optional top-level entries in other methods.
     */
    private fun userDataToMap(userData: UserDataRequest): Map<String, Any?> =
        mapOf(
            "id" to userData.id,
            "name" to userData.name,
            "email" to userData.email,
            "phone" to userData.phone,
            "mixpanelDistinctId" to userData.mixpanelDistinctId,
            "amplitudeDeviceId" to userData.amplitudeDeviceId,
            "posthogDistinctId" to userData.posthogDistinctId,
            "brazeDeviceId" to userData.brazeDeviceId,
            "netcoreDeviceGuid" to userData.netcoreDeviceGuid,
            "gaAppInstanceId" to userData.gaAppInstanceId,
            "gaSessionId" to userData.gaSessionId,
            "userCreatedAt" to userData.userCreatedAt,
            "isFirstTimeUser" to userData.isFirstTimeUser,
        )

    /**
     * Schedule initialize work request
     */
    suspend fun enqueueInitialize(
        context: Context,
        token: String,
        packageVersion: String,
        appVersion: String,
        deviceData: Map<String, Any?>,
        platform: String,
        installInstanceId: String,
        link: String? = null,
        source: String? = null,
        debug: Boolean? = null,
    ): Boolean {
        // A blank id such as "" or "  " throws IllegalArgumentException before anything is
        // enqueued or sent. It sits outside the try blocks, so it reaches the caller instead of
        // becoming a false return.
        require(installInstanceId.isNotBlank()) { "installInstanceId must not be blank" }

        // Typed with nullable values so the optional entries below can be added, although every
        // required entry here is non-null.
        val payload =
            mutableMapOf<String, Any?>(
                "token" to token,
                "packageVersion" to packageVersion,
                "appVersion" to appVersion,
                "deviceData" to deviceData,
                "platform" to platform,
                "installInstanceId" to installInstanceId,
            )

        // Optional entries are added only when non-null, so an omitted argument adds no key at
        // all. For example, link = null with source = "ads" gives the six required keys plus
        // source.
        link?.let { payload["link"] = it }

        source?.let { payload["source"] = it }
        // debug = false is still added, because only null is skipped.
        debug?.let { payload["debug"] = it }

        // The cast to Map<String, Any> is unchecked. It holds at the top level because only
        // non-null values were put in, while values nested inside deviceData may still be null.
        val request = FenbeLorWorkRequest("initialize", payload as Map<String, Any>)
        try {
            // If this returns without throwing, the method reports success at once, so true
            // reflects only that enqueue did not throw.
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued initialize work")
            return true
        } catch (e: Exception) {
            // Logged as a warning only; control falls through to the direct call with the same
            // operation name and payload.
            Log.w(TAG, "Failed to enqueue initialize work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            // A new ApiExecutor is built for each fallback from the supplied context, which is
            // used only on this path.
            val apiExecutor = ApiExecutor(context)
            // Runs the operation now instead of deferring it, under the same "initialize" name the
            // work request used.
            apiExecutor.executeApiCall("initialize", payload)
            Log.d(TAG, "Direct API call successful for initialize")
            true
        } catch (e: Exception) {
            // Reached only when both paths threw; the error is logged and false is returned, never
            // rethrown.
            Log.e(TAG, "Both enqueue and direct API call failed for initialize", e)
            false
        }
    }

    /**
     * Handle deeplink work request
     */
    suspend fun enqueueHandleDeeplink(
        context: Context,
        deeplinkUrl: String,
        metaInstallReferrer: Map<String, Any?>? = null,
    ): Boolean {
        val payload = mutableMapOf<String, Any?>("deeplinkUrl" to deeplinkUrl)
        // isNullOrEmpty skips both null and an empty map, so an empty referrer sends no
        // metaInstallReferrer key.
        if (!metaInstallReferrer.isNullOrEmpty()) {
            payload["metaInstallReferrer"] = metaInstallReferrer
        }

        // The cast holds at the top level because deeplinkUrl and the referrer map, when present,
        // are non-null.
        val request = FenbeLorWorkRequest("handle_deeplink", payload as Map<String, Any>)
        try {
            FenbeLorWorkRequest.enqueue(request)
            // The full deeplink URL is written to the debug log.
            Log.d(TAG, "Enqueued handle deeplink work: $deeplinkUrl")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue handle deeplink work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("handle_deeplink", payload)
            Log.d(TAG, "Direct API call successful for handle deeplink")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for handle deeplink", e)
            false
        }
    }

    /**
     * Signup work request
     */
    suspend fun enqueueSignup(
        context: Context,
        userData: UserDataRequest,
        additionalData: Map<String, Any?>? = null,
        installInstanceId: String,
    ): Boolean {
        // Same check as in enqueueInitialize: a blank id throws to the caller before either path
        // runs.
        require(installInstanceId.isNotBlank()) { "installInstanceId must not be blank" }

        // The map's value type is inferred from a nested map and a String, which makes it Any.
        // The added additionalData entry is a map and fits that type.
        val payload =
            mutableMapOf(
                "userData" to userDataToMap(userData),
                "installInstanceId" to installInstanceId,
            )
        // The whole map is nested as one entry, and its own values may be null; a null
        // additionalData adds no key.
        additionalData?.let { payload["additionalData"] = it }

        // No cast is needed here, unlike the methods built from a nullable map.
        val request = FenbeLorWorkRequest("signup", payload)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued signup work for user: ${userData.id}")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue signup work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("signup", payload)
            Log.d(TAG, "Direct API call successful for signup: ${userData.id}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for signup: ${userData.id}", e)
            false
        }
    }

    /**
     * Set customer user id work request
     */
    suspend fun enqueueSetCustomerUserId(
        context: Context,
        userId: String,
    ): Boolean {
        // The id goes in unchanged; unlike installInstanceId in signup, an empty string is not
        // rejected.
        val payload = mapOf("userId" to userId)

        val request = FenbeLorWorkRequest("set_customer_user_id", payload)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued set customer user id work for user: $userId")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue set customer user id work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("set_customer_user_id", payload)
            Log.d(TAG, "Direct API call successful for set customer user id: $userId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for set customer user id: $userId", e)
            false
        }
    }

    /**
     * Set additional data work request
     */
    suspend fun enqueueSetAdditionalData(
        context: Context,
        integrationData: IntegrationData,
    ): Boolean {
        // The payload nests whatever IntegrationData.toMap returns under integrationData.
        val payload = mapOf("integrationData" to integrationData.toMap())

        // Both paths send the operation name update_integrations, while the log lines call it set
        // additional data.
        val request = FenbeLorWorkRequest("update_integrations", payload)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued set additional data work")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue set additional data work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("update_integrations", payload)
            Log.d(TAG, "Direct API call successful for set additional data")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for set additional data", e)
            false
        }
    }

    /**
     * Capture payment work request
     */
    suspend fun enqueueCapturePayment(
        context: Context,
        paymentData: CapturePaymentRequest,
    ): Boolean {
        // Nested shape is {paymentData={paymentId, userId, amount, type, status, eventData}}, with
        // type and status reduced to their value properties.
        val payload = mapOf("paymentData" to capturePaymentToMap(paymentData))

        val request = FenbeLorWorkRequest("capture_payment", payload)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued capture payment work: ${paymentData.paymentId}")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue capture payment work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("capture_payment", payload)
            Log.d(TAG, "Direct API call successful for capture payment: ${paymentData.paymentId}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for capture payment: ${paymentData.paymentId}", e)
            false
        }
    }

    /**
     * Remove payment work request
     */
    suspend fun enqueueRemovePayment(
        context: Context,
        removeData: RemovePaymentRequest,
    ): Boolean {
        // Nested shape is {removeData={paymentId, userId}}, built by removePaymentToMap.
        val payload = mapOf("removeData" to removePaymentToMap(removeData))

        val request = FenbeLorWorkRequest("remove_payment", payload)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued remove payment work: ${removeData.paymentId}")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue remove payment work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("remove_payment", payload)
            Log.d(TAG, "Direct API call successful for remove payment: ${removeData.paymentId}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for remove payment: ${removeData.paymentId}", e)
            false
        }
    }

    /**
     * Send event work request
     */
    suspend fun enqueueSendEvent(
        context: Context,
        eventName: String,
        eventData: Map<String, Any?>? = null,
        eventId: String? = null,
    ): Boolean {
        // With eventName "purchase", eventData null and eventId "e1", the payload becomes
        // {eventName=purchase, eventId=e1} with no eventData key.
        val payload = mutableMapOf<String, Any?>("eventName" to eventName)
        eventData?.let { payload["eventData"] = it }
        eventId?.let { payload["eventId"] = it }

        // The cast holds at the top level because eventName is non-null and the two optional
        // entries are added only when non-null.
        val request = FenbeLorWorkRequest("send_event", payload as Map<String, Any>)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued send event work: $eventName")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue send event work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("send_event", payload)
            Log.d(TAG, "Direct API call successful for send event: $eventName")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for send event: $eventName", e)
            false
        }
    }

    /**
     * Set user data work request
     */
    suspend fun enqueueSetUserData(
        context: Context,
        userData: UserDataRequest,
    ): Boolean {
        // Same userData shape as signup, but with no installInstanceId or additionalData entries.
        val payload = mapOf("userData" to userDataToMap(userData))

        val request = FenbeLorWorkRequest("set_user_data", payload)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued set user data work for user: ${userData.id}")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue set user data work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("set_user_data", payload)
            Log.d(TAG, "Direct API call successful for set user data: ${userData.id}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Both enqueue and direct API call failed for set user data: ${userData.id}", e)
            false
        }
    }

    /**
     * Update push token work request
     */
    suspend fun enqueueUpdatePushToken(
        context: Context,
        pushToken: String,
    ): Boolean {
        // Single-entry payload {pushToken=...}; the token value does not appear in any log message
        // in this method.
        val payload = mapOf("pushToken" to pushToken)

        val request = FenbeLorWorkRequest("update_push_token", payload)
        try {
            FenbeLorWorkRequest.enqueue(request)
            Log.d(TAG, "Enqueued update push token work")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue update push token work, falling back to direct API call", e)
        }

        // Fallback to direct API call
        return try {
            val apiExecutor = ApiExecutor(context)
            apiExecutor.executeApiCall("update_push_token", payload)
            Log.d(TAG, "Direct API call successful for update push token")
            true
        } catch (e: Exception) {
            // Reached only when both the enqueue and the direct call threw; false is returned and
            // nothing is rethrown.
            Log.e(TAG, "Both enqueue and direct API call failed for update push token", e)
            false
        }
    }
}
