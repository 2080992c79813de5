/*
 * Holds the process-wide session state of the Prirador SDK and forwards most work to one
 * PriradorService created by initHeadless. initHeadless must run first: it prepares
 * SdkInitializer, opens storage, restores the saved uid, builds the service and starts its config
 * job. Sign-in codes reach the object through deep links (onNewIntent) or the launching intent,
 * and are verified through the service once the merchant config has state; until then the latest
 * one waits in pendingCode. Each uid change is written to PlainStorage under one key so the next
 * init can restore it. shutdown drops the service and storage, after which the service-backed
 * calls using ?. do nothing.
 */
package com.prirador.v2.android.sdk.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.device.IntentUriHolder
import app.device.Logger
import app.device.PlainStorage
import app.device.SdkSerializer
import app.init.CredentialClientInfo
import app.init.SdkInitializer
import com.prirador.autoread.main.AutoReadSDK
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import onetap.model.AuthConfig
import com.prirador.longclaw.tc.TruecallerCallback
import org.json.JSONObject
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AppConfig
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.ProviderType
import com.prirador.v2.android.sdk.model.SdkEvent
import com.prirador.v2.android.sdk.model.SessionInfo

/**
 * A singleton, so its fields are shared by every caller in the process and are not synchronized.
 */
object PriradorSdkManager {
    private var token = ""
    private var authId = ""
    private var uid: String? = null

    /**
     * Passed to the service in whole seconds by initHeadless, so 20_000 becomes 20.
     */
    private var timeoutMillis = 20_000L
    private var currentConfig: AppConfig? = null

    private var communicationMode = "NA"
    private var authType = ""
    private var initialized = false
    /**
     * Volatile so a value written on one thread is visible to reads on another.
     */
    @Volatile
    private var webAuthnData: String? = null

    private val intentUriHolder = IntentUriHolder()

    private var currentRequest: ApiRequest? = null
    private var pendingCode = ""

    private var loggingEnabled = false

    private var uidParams: Map<String, String?>? = null
    private var storage: PlainStorage? = null
    private var headlessEnabled = false
    private var headlessPending = false
    private var service: PriradorService? = null

    /**
     * Readable anywhere but assigned only by initHeadless.
     */
    var redirectUri = ""
        private set

    private var nextIdCounter = 1

    fun setAuthType(newAuthType: String) {
        authType = newAuthType
    }
    fun getAuthType(): String = authType

    fun getCommunicationMode(): String = communicationMode

    fun setCommunicationMode(newCommunicationMode: String) {
        // Blank input falls back to "NA", so "  " is stored as "NA".
        communicationMode = newCommunicationMode.ifBlank { "NA" }
    }

    fun setHeadlessEnabled(enabled: Boolean) {
        headlessEnabled = enabled
    }

    fun isHeadlessEnabled() = headlessEnabled

    /**
     * Read from SdkInitializer on every access rather than cached here.
     */
    internal val config: CredentialClientInfo
        get() = SdkInitializer.getClientInfo()

    val version: String
        get() = SdkInitializer.appId

    /**
     * Missing fields become empty strings, so uid ends up "" rather than null after this call.
     */
    fun onFetchAsIdAndToken(response: SessionInfo) {
        authId = response.authId ?: ""
        token = response.token ?: ""
        uid = response.uid ?: ""
        syncUidToStorage()
    }

    fun onFetchUId(uid: String) {
        this.uid = uid
        syncUidToStorage()
    }

    suspend fun startSession(request: ApiRequest, config: AuthConfig) {
        // Requires initHeadless to have created the service, because the !! throws while service
        // is null.
        service!!.startOnetapFlow(request, config, ::onFetchAsIdAndToken, ::onFetchUId)
    }

    suspend fun onNewIntent(intent: Intent) {
        val data = intent.data ?: return
        // Only deep links whose host is "prirador" are handled. Any other intent is ignored without
        // logging.
        if (data.host != PRIRADOR_IDENTIFIER) return
        service?.logEvent(NATIVE_NEW_INTENT_EVENT, JSONObject())
        val code = data.getQueryParameter(QUERY_PARAM_CODE)
        if (code.isNullOrEmpty()) return

        // Before the merchant config has state, the code is parked in
        // pendingCode. Only the latest one is kept, and processPendingIntent
        // verifies it once initHeadless finds a merchant state.
        if (!isSdkReady()) {
            Logger.logDebug("enqueuing pending code in onNewIntent as sdk state is not_ready")
            pendingCode = code
            return
        }
        Logger.logDebug("processing code verification in onNewIntent as sdk state is ready")
        // The match token returned for the code becomes the new uid and is persisted.
        service?.fetchData(buildVerifyParams(code)) { matchToken -> applyUidFromPending(matchToken) }
    }

    fun getCurrentRequest(): ApiRequest? {
        return currentRequest
    }

    /**
     * Clears only the auth id, token, headless flag and current config; uid, pendingCode and the
     * service stay as they are.
     */
    fun resetState() {
        authId = ""
        token = ""
        headlessPending = false
        currentConfig = null
    }



    /**
     * Empty string when there is no service or no merchant config state.
     */
    val merchantState: String
        get() = service?.getService()?.merchantConfigManager?.state ?: ""

    fun getState(): String = merchantState

    /**
     * Returns the current value and then increments it, so the first call gives 1 and the next
     * gives 2.
     */
    fun nextId(): Int = nextIdCounter++

    fun isSdkReady(): Boolean {
        // False before initHeadless and after shutdown, because the service is null then.
        return service?.getService()?.merchantConfigManager?.hasState() ?: false
    }

    suspend fun startHeadless(request: ApiRequest?, responseCallback: (AuthResult) -> Unit) {
        // Dismisses a loading dialog only when the service is the concrete PriradorServiceImpl.
        finishServiceImpl()
        // request must be non-null. State is reset only when both configs exist and are different
        // instances (compared with !==); an equal but distinct object still counts as a change.
        if (request!!.config != null && currentConfig != null && request.config !== currentConfig) {
            resetState()
        }
        // Dropping any parked code means a code from an earlier flow is not verified after this
        // one starts.
        pendingCode = ""
        currentConfig = request.config
        currentRequest = request

        // Null params are logged as an empty JSON object.
        service?.logEvent(NATIVE_START_HEADLESS_EVENT, JSONObject(request.params ?: emptyMap<String, String>()))

        AutoReadSDK.stop()

        service?.startOtpFlow(request, responseCallback, ::onFetchAsIdAndToken, ::onFetchUId)
    }


    val isInitialized: Boolean
        get() = initialized

    fun logProviderEvent(
        event: SdkEvent,
        success: Boolean,
        providerType: ProviderType,
        providerInfo: Map<String, Any>
    ) {
        // The service takes an error flag, so success is inverted, and every provider value is
        // sent as its toString().
        service?.sendProviderEvent(event, !success, providerType, providerInfo.mapValues { it.value.toString() })
    }

    fun shutdown() {
        AutoReadSDK.stop()
        // Both the one-tap and the current flow are stopped before the service reference is
        // released.
        service?.stopOnetap()
        service?.stopFlow()
        service = null
        storage = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        service?.onActivityResult(requestCode, resultCode, data)
    }

    fun updateUid(uid: String) {
        this.uid = uid
        syncUidToStorage()
    }

    fun getUid(): String? {
        return uid
    }

    fun getStorage(): PlainStorage? {
        return storage
    }

    internal fun getService(): PriradorService? {
        return service
    }

    fun setHeadlessPending(pending: Boolean) {
        headlessPending = pending
    }

    fun isHeadlessPending(): Boolean {
        return headlessPending
    }

    fun getToken(): String {
        return token
    }

    fun getAuthId(): String {
        return authId
    }

    fun getWebAuthnData(): String? {
        return webAuthnData
    }

    fun setWebAuthnData(data: String?) {
        webAuthnData = data
    }

    private suspend fun verifyCode(code: String) {
        service!!.fetchData(buildVerifyParams(code)) { matchToken -> applyUidFromTokenFetch(matchToken) }
    }

    fun startTrueCallerFlow(
        context: Context,
        request: PriradorTruecallerRequest,
        callback: TruecallerCallback
    ): Boolean {
        return service?.initTrueCaller(context, request, callback) ?: false
    }

    fun registerEventListener(listener: AuthResult) {
        // Commit data handed back by SdkSerializer is logged as the merchant headless commit
        // event, together with its token and musid.
        SdkSerializer.handleResponse(listener) { params, token, musid ->
            sendHeadlessCommit(params, token, musid)
        }
    }

    fun sendEvent(eventName: String, eventParams: JSONObject) {
        service?.logEvent(eventName, eventParams)
    }

    /**
     * Safe cast: any other service type is skipped.
     */
    fun finishServiceImpl() {
        (service as? PriradorServiceImpl)?.dismissLoadingDialog()
    }

    // Verifies a code queued before init, otherwise one carried by the launching intent.
    private suspend fun processPendingIntent() {
        if (pendingCode.isNotEmpty()) {
            val pending = pendingCode
            // Cleared before verifying so the same code is not processed twice.
            pendingCode = ""
            Logger.logDebug("going for pending code verification after init")
            verifyCode(pending)
            val message =  JSONObject().apply {
                put("message", "code is validating is in low memory case with pending intent")
            }
            service?.logEvent(NATIVE_NEW_INTENT_EVENT, message)
            // Returning here leaves any launch URI in intentUriHolder untouched for a later call.
            return
        }
        // The launch URI is taken once, so a later init does not verify its one-time code again.
        val uri = intentUriHolder.getUri()?.also { intentUriHolder.setUri(null) } ?: return
        // Same host and code checks as onNewIntent.
        if (uri.host != PRIRADOR_IDENTIFIER) return
        service?.logEvent(NATIVE_NEW_INTENT_EVENT, JSONObject())
        val code = uri.getQueryParameter(QUERY_PARAM_CODE)
        if (code.isNullOrEmpty()) return
        verifyCode(code)
        val message =  JSONObject().apply {
            put("message", "code is validating is in low memory case when app was killed")
        }
        service?.logEvent(NATIVE_NEW_INTENT_EVENT, message)
    }

    private fun applyUidFromPending(value: String) {
        uid = value
        syncUidToStorage()
    }

    private fun applyUidFromTokenFetch(value: String) {
        uid = value
        syncUidToStorage()
    }

    private fun syncUidToStorage() {
        // A null uid is saved as an empty string.
        storage?.putString(PRIRADOR_KEY_LONG_CLAW_UID, uid ?: "")
    }

    private fun sendHeadlessCommit(commitParams: JSONObject, token: String?, musid: String?) {
        service?.logEvent(MERCHANT_HEADLESS_COMMIT, commitParams, token, musid)
    }

    private fun loadStoredUid(): String {
        // Empty when storage is absent or holds nothing under the key.
        return storage?.getString(PRIRADOR_KEY_LONG_CLAW_UID) ?: ""
    }

    private fun buildUidParams(): Map<String, String?> {
        val params = LinkedHashMap<String, String?>()
        // A null or blank uid leaves the map empty.
        if (!uid.isNullOrBlank()) {
            params["uid"] = uid
        }
        return params
    }

    /**
     * webAuthnData defaults to "", so the webauthnData and channel entries are added only when a
     * non-blank value is passed.
     */
    fun buildVerifyParams(code: String, webAuthnData: String = ""): Map<String, String> {
        val params = HashMap<String, String>()
        // Copied from the client app info on each call through config.
        params["hasWhatsapp"] = config.getAppInfo().getString("hasWhatsapp")
        params["code"] = code
        if (webAuthnData.isNotBlank()) {
            params["webauthnData"] = webAuthnData
            params["channel"] = "DEVICE"
        }
        return params
    }

    suspend fun initHeadless(
        fragmentActivity: Activity,
        appId: String,
        redirectUri: String?,
        callback: ((AuthResult) -> Unit)?
    ) {
        // A blank appId stops init before anything is set up, so the service stays null.
        if (appId.isBlank()) {
            Logger.logError(Throwable("APPID cannot be blank."))
            return
        }
        app.init.SdkInitializer.prepare(fragmentActivity)
        app.init.SdkInitializer.initialize(fragmentActivity.applicationContext, appId)
        storage = app.init.SdkInitializer.plainStorage
        this.redirectUri = redirectUri.orEmpty().ifBlank { "prirador.${appId.lowercase()}://prirador" }
        // The uid saved by earlier sessions is restored before the service is built.
        uid = loadStoredUid()
        uidParams = buildUidParams()
        service = PriradorServiceImpl(fragmentActivity, timeoutMillis / 1000, loggingEnabled)
        // The callback is registered and logged only when one is given.
        if (callback != null) {
            service!!.registerResponseCallback(callback)
            service!!.logEvent(NATIVE_SET_HEADLESS_CALLBACK_EVENT, JSONObject())
        }
        // The result tells whether merchant state is already available, which decides whether
        // queued codes can be verified now.
        val hasState = service!!.getAuthHandlerPublic().startConfigJob()
        initialized = true
        // The launching intent's URI is kept so processPendingIntent can take its code exactly
        // once.
        val uri = fragmentActivity.intent.data
        if (uri != null) {
            intentUriHolder.setUri(uri)
        }
        // Without state, parked codes wait in pendingCode for a later init that finds state.
        if (hasState) {
            processPendingIntent()
        }
        // Logged on every successful init, with isInit recording whether state was present.
        service!!.logEvent(NATIVE_INIT_HEADLESS_EVENT, JSONObject().apply { put("isInit", hasState) })
    }

    private const val PRIRADOR_IDENTIFIER = "prirador"
    private const val QUERY_PARAM_CODE = "code"
    private const val PRIRADOR_KEY_LONG_CLAW_UID = "prirador_longclaw_uid"
    private const val NATIVE_NEW_INTENT_EVENT = "native_new_intent"
    private const val NATIVE_START_HEADLESS_EVENT = "native_start_headless"
    private const val NATIVE_SET_HEADLESS_CALLBACK_EVENT = "native_set_headless_callback"
    private const val NATIVE_INIT_HEADLESS_EVENT = "native_init_headless"
    private const val MERCHANT_HEADLESS_COMMIT = "native_headless_merchant_commit"
}
