/*
 * Keeps one process-wide session manager that saves a session record and a state string in secure
 * storage and retries a session refresh call in the background. create() builds the single
 * instance and attaches storage once the SDK has a context; the lateinit storage field throws if
 * any storage-backed method runs before that. storeSession writes both values. The update loop
 * reads them back through getSavedSession and buildSessionParams on each pass. The loop runs in an
 * IO scope whose supervisor job and error handler log a crash without cancelling the scope.
 */
package com.prirador.v2.android.sdk.session

import app.device.SdkSerializer
import app.device.Logger
import app.init.SdkInitializer
import app.secure.ApiClientProvider
import app.secure.SecureStorage
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import com.prirador.v2.android.sdk.network.model.SessionInfo

/**
 * Logs any uncaught exception from coroutines launched in the manager's scope, so a failing update
 * loop ends with a log entry.
 */
private class SessionErrorHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.logError(exception)
    }
}

/**
 * Keeps the session info and state in [SecureStorage] and refreshes the session in the background.
 */
class SessionManagerImpl {
    private val mutex = Mutex()
    
    private lateinit var secureStorage: SecureStorage
    
    private val apiClient by lazy { createApiClient() }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so startSessionUpdateLoop
     * can still launch a new loop after a crash.
     */
    private val scope =
        CoroutineScope(Dispatchers.IO + SupervisorJob() + SessionErrorHandler(CoroutineExceptionHandler))
    /**
     * Last launched loop. startSessionUpdateLoop checks it so that two loops do not run at once.
     */
    private var updateJob: Job? = null
    /**
     * In-memory copy of the stored state. An empty value means it has not been loaded from storage
     * yet.
     */
    private var state = ""

    private fun createApiClient(): ApiClientProvider = ApiClientProvider(20L)

    private fun buildSessionParams(): Map<String, String> {
        return mapOf(
            "appId" to SdkInitializer.appId,
            "state" to state.ifEmpty { secureStorage.get("prirador_state").also { state = it } })
    }

    private fun trackEvent(event: String, vararg properties: Pair<String, Any?>) {
        val json = JSONObject()
        // With org.json, putting a null value leaves that key out of the event.
        properties.forEach { (key, value) -> json.put(key, value) }
        SdkInitializer.trackEvent(event, json)
    }

    /**
     * Saves session info as JSON in secure storage.
     */
    private fun saveSession(sessionInfo: SessionInfo) {
        val type = object : TypeToken<SessionInfo>() {}.type
        val jsonString = SdkSerializer.getGson().toJson(sessionInfo, type)
        secureStorage.put("prirador_session_info", jsonString)
    }

    /**
     * Retrieves the stored session info securely.
     */
    fun getSavedSession(): SessionInfo? {
        val jsonString = secureStorage.get("prirador_session_info")
        // An empty stored string counts as no session, so the update loop stops when it gets null.
        if (jsonString.isEmpty()) {
            return null
        }
        return SdkSerializer.getGson().fromJson(jsonString, object : TypeToken<SessionInfo>() {}.type)
    }

    /**
     * create() calls this to decide whether to try attaching storage again.
     */
    fun isInitialized(): Boolean = this::secureStorage.isInitialized

    /**
     * Stores the session info and the state.
     */
    fun storeSession(sessionInfo: SessionInfo, state: String) {
        // Setting the field as well as storage lets buildSessionParams use the new state without a
        // storage read.
        saveSession(sessionInfo)
        this.state = state
        secureStorage.put("prirador_state", state)
    }

    /**
     * Starts the background job that tries to update the session every 3 minutes
     * until an update succeeds or no session is saved.
     */
    fun startSessionUpdateLoop() {
        val currentJob = updateJob
        // A finished or cancelled job is launched again; only a running one blocks a new start.
        if (currentJob != null && currentJob.isActive) {
            trackEvent(
                "native_session_update_loop",
                Pair("loop_state", "already_active")
            )
            return // Already active
        }

        updateJob = scope.launch {
            // Initial delay before first update check
            trackEvent(
                "native_session_update_loop",
                Pair("loop_state", "waiting")
            )
            // 180000 ms is 3 minutes, so the first refresh attempt comes 3 minutes after the
            // start.
            delay(180000L)

            while (true) {
                // Re-check session exists
                val currentSession = getSavedSession() ?: break
                val sessionUpdatePayload = mapOf(
                    "sessionToken" to currentSession.sessionToken,
                    "sessionTokenJWT" to currentSession.sessionTokenJWT.orEmpty(),
                    "appId" to SdkInitializer.appId,
                    "origin" to "https://vendor.example",
                    "loginUri" to "https://vendor.example/rc5/appid/${SdkInitializer.appId}"
                )

                val result = apiClient.fetchWithParams(
                    buildSessionParams(),
                    sessionUpdatePayload
                )

                // Success ends the loop for good. Failure waits another 3 minutes and tries again
                // with freshly read params.
                if (result.isSuccess) {
                    // Cancel loop entirely on success
                    break
                } else if (result.isFailure) {
                    trackEvent("native_session_update_loop",
                        Pair("loop_state", "api_failure")
                    )
                    // On failure, retry after 3 minutes delay
                    trackEvent(
                        "native_session_update_loop",
                        Pair("loop_state", "waiting")
                    )
                    delay(180000L)
                    continue
                }

            }

        }
    }

    companion object {
        @Volatile
        private var instance: SessionManagerImpl? = null

        /**
         * The one session manager of the process. Its storage is set up from the SDK's context
         * once SdkInitializer has one.
         */
        fun create(): SessionManagerImpl {
            // Double-checked locking. The volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each building one.
            val manager = instance ?: synchronized(this) {
                instance ?: SessionManagerImpl().also { instance = it }
            }
            if (!manager.isInitialized()) {
                // When no context is held yet, storage stays unset, and a later create() call
                // tries again.
                SdkInitializer.contextRef.get()?.let { SecureStorage.create(it) }?.let { manager.secureStorage = it }
            }
            return manager
        }
    }

}
