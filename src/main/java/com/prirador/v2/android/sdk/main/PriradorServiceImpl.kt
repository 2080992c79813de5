/*
 * Runs a headless sign-in session for one Activity: OTP and one-tap flows post an intent through
 * repository-backed use cases, then hand the server state to runOnetap. Every outcome comes back
 * through invokeResponse. That includes auto-read OTPs, timer emissions, poll results, status
 * checks and intent launch errors. invokeResponse may swallow the result or turn it into a retry,
 * run SIM or device binding for ONETAP results, store session tokens and log events. It then
 * delivers on the main thread after that binding work finishes. Flow state is shared and mutable
 * (authType, lastSubscriptionId, autoReadState, flowState, fingerprintJob, responseCallback), and
 * responseCallback must be set before a flow can produce a response. Work runs in two scopes: the
 * per-instance serviceScope, which stopFlow cancels, and the shared companion scope, which nothing
 * here cancels.
 */
package com.prirador.v2.android.sdk.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.SubscriptionManager
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import app.auth.AuthCallbackUseCase
import app.auth.AuthUseCase
import app.auth.MerchantConfigManager
import app.auth.PostIntentUseCase
import app.auth.PostIntentUseCaseResponse
import app.auth.ServiceState
import app.auth.SilentAuthHandler
import app.auth.TimerController
import app.auth.TrueCallerBridge
import app.device.Logger
import app.device.OtpHashUtil
import app.device.SdkSerializer
import app.init.PasskeyHandler
import app.init.SdkInitializer
import app.secure.AuthRepository
import app.secure.EventTracker
import com.google.gson.reflect.TypeToken
import com.prirador.autoread.main.AutoReadSDK
import com.prirador.autoread.model.AutoReadChannel
import com.prirador.autoread.model.OTPAutoReadData
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import com.prirador.longclaw.tc.TruecallerCallback
import com.prirador.v2.android.sdk.event.DeviceIntelligenceBridge
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthErrorCodes
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.model.FlowState
import com.prirador.v2.android.sdk.model.ProviderType
import com.prirador.v2.android.sdk.model.SdkEvent
import com.prirador.v2.android.sdk.model.SdkRequest
import com.prirador.v2.android.sdk.model.SessionInfo
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import com.prirador.v2.android.sdk.network.model.toVerifiedContact
import com.prirador.v2.android.sdk.session.SessionManagerImpl as SessionManager
import com.prirador.v2.android.sdk.network.model.SessionInfo as SessionTokens
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import onetap.model.AuthConfig as OnetapRequest
import onetap.sheet.OneTapSheetFragment
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CancellationException
import java.util.UUID

/**
 * Passes itself as ServiceState to the use cases built below, so their results reach
 * invokeResponse and logEvent on this instance; it holds a strong reference to the Activity for
 * its lifetime.
 */
internal class PriradorServiceImpl(
    private val activity: Activity,
    appId: Long,
    isStaging: Boolean
) : PriradorService, ServiceState {

    /**
     * One repository, built from appId and isStaging, is shared by every use case and handler
     * created below.
     */
    private val repository = AuthRepository(activity, appId, isStaging)
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the handler only logs
     * uncaught errors. After stopFlow cancels this scope, anything launched in it is cancelled at
     * once.
     */
    private val serviceScope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
            Logger.logDebug("CoroutineException: ${e.message}")
        }
    )

    /**
     * Lazy members are created on first use; timerController is first touched inside the
     * coroutines that init launches, so it exists almost as soon as the service does.
     */
    private val postIntentUseCase by lazy { PostIntentUseCase(repository, this) }
    private val timerController by lazy { TimerController(repository, serviceScope) }
    internal val serverHandler by lazy { AuthUseCase(repository, this) }
    private val authCallbackUseCase by lazy { AuthCallbackUseCase(repository, this) }
    private val silentAuthHandler by lazy { SilentAuthHandler(repository) }
    private val deviceHandler by lazy { SimBinder(activity.applicationContext) }
    private val passkeyHandler by lazy { PasskeyHandler(activity, this) }
    private val authHandler by lazy { MerchantConfigManager(repository, serviceScope) }
    internal val trueCallerBridge by lazy { TrueCallerBridge(this) }

    /**
     * Filled by loadOptionalModules through reflection; each stays null when its module class is
     * absent or the factory returns something that is not an SsoHandler.
     */
    internal var facebookSsoHandler: SsoHandler? = null
    internal var googleSsoHandler: SsoHandler? = null

    /**
     * Events raised by the device intelligence module are forwarded to logEvent with no token or
     * musid.
     */
    internal val deviceIntelligence = DeviceIntelligenceBridge { name, params ->
        logEvent(name, params, null, null)
    }

    /**
     * Only the getter is synchronized on this instance; the value is assigned by
     * registerResponseCallback and startOtpFlow and read when results are delivered.
     */
    @get:Synchronized
    var responseCallback: ((AuthResult) -> Unit)? = null

    /**
     * Held weakly so the service does not keep the one-tap sheet alive; dismissLoadingDialog
     * clears it.
     */
    private var dialogRef: WeakReference<OneTapSheetFragment> = WeakReference(null)
    /**
     * Disabled for OTP flows and Configured for one-tap flows; handleOnetapResponse only
     * intercepts results while it is Configured.
     */
    internal var authType: OnetapAuthType = OnetapAuthType.Disabled
    internal var snaAuthSource: OnetapAuthType? = null
    /**
     * Records whether an OTP was auto-read and over which channel; reset at the start of each
     * valid flow and after every ONETAP response.
     */
    private val autoReadState = AutoReadState()
    /**
     * -1 means no remembered subscription; invokeResponse reuses a value only if it still equals
     * the current default data subscription.
     */
    private var lastSubscriptionId: Int = -1
    /**
     * Set from the request in startFlow; while it is NONE no fingerprinting starts.
     */
    internal var flowState = FlowState.NONE

    /**
     * Volatile so each thread sees the latest job; its Boolean result is read by
     * startFingerprinting as success (true) or failure (false).
     */
    @Volatile
    internal var fingerprintJob: Deferred<Boolean>? = null

    /**
     * Optional SSO modules are loaded before the SMS and timer observers begin collecting.
     */
    init {
        loadOptionalModules()
        observeSmsFlow()
        observeTimerFlow()
    }


    /**
     * Once one OTP has been accepted, later results are ignored until autoReadState is reset, so
     * the first of the SMS or handshake listeners wins; this early return also skips
     * AutoReadSDK.stop.
     */
    internal fun handleAutoReadResult(result: Result<OTPAutoReadData>) {
        if (autoReadState.isAutoReadEnabled()) return
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val otpData = result.getOrThrow()
            trackEvent("native_sms_otp_autoread_success")
            Logger.logDebug("Received OTP from SMS")
            autoReadState.setAutoReadEnabled(true)
            autoReadState.setChannel(otpData.channel)
            // Example: a WhatsApp Business read gives {"otp": the code, "otpAutoReadChannel":
            // "WHATSAPP_BUSINESS"} with status 200 and source OTP_AUTO_READ.
            val extras = JSONObject().apply {
                put("otp", otpData.otp)
                autoReadState.getChannel()?.let { channel ->
                    val key = when (channel) {
                        is AutoReadChannel.SmsInfo -> "SMS"
                        is AutoReadChannel.WaBusiness -> "WHATSAPP_BUSINESS"
                        is AutoReadChannel.WaConsumer -> "WHATSAPP_CONSUMER"
                    }
                    put("otpAutoReadChannel", key)
                }
            }
            // In a configured one-tap flow with headless disabled, handleOnetapResponse turns this
            // result into a startAuth call with the OTP.
            invokeResponse(AuthResult(AuthSource.OTP_AUTO_READ, extras, 200))
        } else {
            val errorParams = JSONObject().apply {
                put(
                    "errorMessage",
                    result.exceptionOrNull()?.message ?: "Failed for unknown reason"
                )
            }
            logEvent("native_sms_otp_autoread_unknown_error", errorParams)
        }
        // Reached after both a success and a failure, but not when the guard at the top returned.
        AutoReadSDK.stop()
    }

    /**
     * Always builds errorCode "9001" with HTTP-style status 500 under the INITIATE source; the
     * argument only goes into the message text.
     */
    private fun buildIntentError(uri: String): AuthResult {
        val message = "Could not launch the provided intent: $uri"
        val body = JSONObject().apply {
            put("errorCode", "9001")
            put("errorMessage", message)
        }
        return AuthResult(AuthSource.INITIATE, body, 500)
    }

    /**
     * Invalid requests skip everything below and go straight to startAuth. Valid ones reset
     * auto-read, may start listeners, set flowState, fingerprint, initialise the OTP hash, post
     * the intent and run the one-tap processing, in that order.
     */
    private suspend fun startFlow(
        request: ApiRequest,
        aaId: String?,
        onSessionInfo: (SessionInfo) -> Unit,
        onToken: (String) -> Unit
    ) {

        // The request's extras plus the auto-read fields are sent as auth parameters, and that
        // result is delivered through invokeResponse.
        if (!request.isValid()) {
            val params = request.extras().toMutableMap()
            addAutoReadInfo(params)
            authCallbackUseCase.startAuth(params) { invokeResponse(it) }
            return
        }

        // Reset first so an OTP read during an earlier flow is not reported for this one.
        autoReadState.reset()

        if (request.isOnMainInit()) {
            // Auto-read listeners are started on the main thread.
            withContext(Dispatchers.Main) { startHeadlessAutoRead(activity.applicationContext) }
        }

        // Must come before startFingerprinting, which returns at once while flowState is NONE.
        flowState = request.flowState()
        startFingerprinting()

        OtpHashUtil.initialize(activity.applicationContext)

        // aaId is null for OTP flows and comes from the one-tap request parameters for one-tap
        // flows.
        val state = postIntentUseCase.startPostIntent(request, aaId)
        runOnetap(state, request, onToken, onSessionInfo)
    }

    /**
     * Shorthand for logEvent with empty params and no token or musid.
     */
    internal fun trackEvent(event: String) {
        logEvent(event, JSONObject(), null, null)
    }

    /**
     * Starts at most one fingerprint job. It returns early when flowState is NONE or the module
     * is inactive, when a job is still pending, or when a finished result has not yet been
     * consumed.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun startFingerprinting() {
        // The volatile field is read once so every check below sees the same job.
        val existing = fingerprintJob
        if (flowState == FlowState.NONE || !deviceIntelligence.isActive()) {
            return
        }

        if (existing != null && !existing.isCompleted) {
            PriradorSdkManager.sendEvent(
                "native_auth_fp_start",
                JSONObject().apply {
                    put("status", "pending")
                    put(
                        "action",
                        "doing early return because fingerprinting job is already in pending state."
                    )
                }
            )
            Logger.logDebug("Device fingerprinting is in pending state, No fresh initiation. Returning...")
            return
        }

        // isCompleted and !isCancelled are checked before getCompleted, which throws on a job that
        // is unfinished or cancelled.
        if (existing != null && existing.isCompleted && !existing.isCancelled && existing.getCompleted()) {
            PriradorSdkManager.sendEvent(
                "native_auth_fp_result",
                JSONObject().apply {
                    put("status", "completed")
                    put(
                        "action",
                        "doing early return because fingerprinting result not yet been obtained by onetap."
                    )
                }
            )
            Logger.logDebug("Device fingerprinting is available but not been used by OneTap token. No fresh initiation.")
            return
        }

        // A cancelled job or a false result is treated as failure: the stored WebAuthn data is
        // cleared, and control falls through to start a fresh job.
        if (existing != null && existing.isCompleted && (existing.isCancelled || !existing.getCompleted())) {
            PriradorSdkManager.sendEvent(
                "native_auth_fp_error",
                JSONObject().apply {
                    put("status", "failure")
                    put("action", "retrying device fingerprinting.")
                }
            )
            Logger.logDebug("Device fingerprint failed!!!. Doing fresh start.")
            PriradorSdkManager.setWebAuthnData(null)
        }

        // Example token: "<random uuid>-123456789-<merchantState>"; the UUID plus nanoTime makes
        // each start distinct, and the same token is stored as WebAuthn data and sent as rsId.
        val uuid = UUID.randomUUID().toString()
        val nanoTime = System.nanoTime()
        val token = "$uuid-$nanoTime-${PriradorSdkManager.merchantState}"
        PriradorSdkManager.setWebAuthnData(token)

        val id = SdkInitializer.inId
        val tsId = SdkInitializer.tsId

        val params = mapOf(
            "rsId" to token,
            "inId" to id,
            "tsId" to tsId,
            "state" to PriradorSdkManager.merchantState
        )

        // The token is passed again under additionalInput so both maps carry the same rsId.
        val invokeMap = mapOf(
            "userEventType" to "LOGIN",
            "merchantId" to PriradorSdkManager.version,
            "additionalInput" to mapOf("rsId" to token)
        )

        // Storing the Deferred lets the next call tell pending, finished and failed jobs apart.
        fingerprintJob = deviceIntelligence.start(params, invokeMap)
    }

    /**
     * coroutineScope returns only after every child started by process finishes, and a failing
     * child cancels the rest and rethrows.
     */
    private suspend fun runRequest(request: SdkRequest, callback: (AuthResult) -> Unit) {
        coroutineScope { request.process(this@PriradorServiceImpl, callback) }
    }

    private suspend fun runOnetap(
        state: PostIntentUseCaseResponse,
        request: ApiRequest,
        onToken: (String) -> Unit,
        onSessionInfo: (SessionInfo) -> Unit
    ) {
        // supervisorScope keeps one failing child of handle from cancelling its siblings; the
        // handler reports that child's failure as the error result.
        val onChildFailure = CoroutineExceptionHandler { _, e ->
            invokeResponse(AuthResult.errorWithCode(500, "500", e.message ?: "Something Went Wrong"))
        }
        // The handler is added to the supervisor scope, so a coroutine launched inside
        // processResponse that fails reports an error result instead of failing runOnetap.
        supervisorScope { (this + onChildFailure).processResponse(this@PriradorServiceImpl, state, request, onSessionInfo, onToken) }
    }

    /**
     * Always sets isOTPAutoRead to "true" or "false". Example: an SMS from subscription 2 with a
     * known sender adds smsOriginatingSource, simSubscriptionId "2" and otpAutoReadChannel "SMS";
     * a null sender or subscription is left out.
     */
    private fun addAutoReadInfo(params: MutableMap<String, String>) {
        params["isOTPAutoRead"] = autoReadState.isAutoReadEnabled().toString()
        when (val channel = autoReadState.getChannel()) {
            is AutoReadChannel.SmsInfo -> {
                channel.originAddress?.let { params["smsOriginatingSource"] = it }
                channel.subscriptionId?.let { params["simSubscriptionId"] = it.toString() }
                params["otpAutoReadChannel"] = "SMS"
            }
            is AutoReadChannel.WaConsumer -> params["otpAutoReadChannel"] = "WHATSAPP_CONSUMER"
            is AutoReadChannel.WaBusiness -> params["otpAutoReadChannel"] = "WHATSAPP_BUSINESS"
            else -> Unit
        }
    }

    /**
     * Fails the request at once through the callback when no merchant state can be loaded.
     * Facebook and Google SDK sources also mark headless as pending in PriradorSdkManager.
     */
    private suspend fun shouldProceed(request: ApiRequest): Boolean {
        // When startConfigJob reports false, the failure goes out through invokeResponse, so
        // responseCallback must already be set.
        if (!authHandler.startConfigJob()) {
            invokeResponse(AuthResult.failure())
            return false
        }

        request.config?.source()?.let { source ->
            if (source == "FACEBOOK_SDK" || source == "GOOGLE_SDK") {
                PriradorSdkManager.setHeadlessPending(true)
            }
        }

        return true
    }

    /**
     * Returns -1 when the platform call throws, which never matches a remembered subscription in
     * invokeResponse.
     */
    private fun getDefaultDataSubscriptionId(): Int {
        return try {
            SubscriptionManager.getDefaultDataSubscriptionId()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * The dismiss is posted to the UI thread only when the sheet is visible, but the reference is
     * cleared either way; the posted block still holds the fragment.
     */
    fun dismissLoadingDialog() {
        dialogRef.get()?.run {
            if (isVisible) this@PriradorServiceImpl.activity.runOnUiThread { dismiss() }
            dialogRef.clear()
        }
    }

    /**
     * The same TimerController instance is exposed under three accessors, and the same handler
     * objects back the properties below.
     */
    override fun getSmsHandlerPublic(): TimerController = timerController

    /**
     * Cancels only serviceScope, which stops the SMS and timer observers; work already launched in
     * the companion scope keeps running.
     */
    override fun stopFlow() {
        dismissLoadingDialog()
        serviceScope.cancel()
    }

    override fun getServerHandlerPublic(): AuthUseCase = serverHandler

    override fun getAuthHandlerPublic(): MerchantConfigManager = authHandler

    override val merchantConfigManager: MerchantConfigManager get() = authHandler

    override val authUseCase: AuthUseCase get() = serverHandler

    override fun getStateManager(): TimerController = timerController

    override fun getAuthStateUseCase(): TimerController = timerController

    /**
     * authType is set before any branch, so every later result in this flow passes through
     * handleOnetapResponse's one-tap rules.
     */
    override suspend fun startOnetapFlow(
        request: ApiRequest,
        onetapRequest: OnetapRequest,
        onSessionInfo: (SessionInfo) -> Unit,
        onToken: (String) -> Unit
    ) {
        authType = OnetapAuthType.Configured(onetapRequest, request.onetapData())
        lastSubscriptionId = -1
        // A non-empty OTP in the one-tap request is verified directly, without posting an intent.
        if (onetapRequest.otp().isNotEmpty()) {
            val params = mutableMapOf("otp" to onetapRequest.otp())
            addAutoReadInfo(params)
            authCallbackUseCase.startAuth(params) { invokeResponse(it) }
            return
        }
        // A null onetapData opens the sheet of the merchant config's identities, whose pick
        // starts this flow again; with none loaded the flow ends after logging, with no response.
        if (request.onetapData() == null) {
            if (showOnetapSheet(onetapRequest)) return
            val params = JSONObject().apply {
                put("description", "onetap request data should not be null")
                // "file" is a fixed label sent with the event.
                put("file", "PriradorServiceImpl: 181")
            }
            logEvent("native_must_not_ever_happen", params)
            return
        }
        // Safe to force because the null case returned above.
        val onetapData = request.onetapData()!!
        startFlow(request, onetapData.requestParams().aaId(), onSessionInfo, onToken)
    }

    /**
     * Returns false when no merchant config is loaded or it has no device-bind identities;
     * otherwise it passes the identities, terms and auth config to the sheet as arguments.
     */
    private fun showOnetapSheet(onetapRequest: OnetapRequest): Boolean {
        val config = authHandler.getMerchantConfig()
        val items = config?.deviceBindIdentities?.map { it.toVerifiedContact() }
        if (items.isNullOrEmpty()) return false
        val sheet = OneTapSheetFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList("items", ArrayList(items))
                putParcelable("tnc", config.deviceBindingTnc)
                putParcelable("auth_config", onetapRequest)
            }
        }
        // Stored before showing so dismissLoadingDialog can close the sheet when the next result
        // arrives.
        dialogRef = WeakReference(sheet)
        // Posted to the UI thread because callers are suspend functions that may run on any
        // dispatcher.
        activity.runOnUiThread { sheet.show((activity as FragmentActivity).supportFragmentManager, "onetap") }
        return true
    }

    /**
     * Reports the outcome both through invokeResponse and as the return value.
     */
    override suspend fun isHeadlessEnabled(): Boolean {
        val enabled = authHandler.startConfigJob()
        invokeResponse(if (enabled) AuthResult.success() else AuthResult.failure())
        return enabled
    }

    /**
     * Clears only the Truecaller session; scopes and timers are left running.
     */
    override fun stopOnetap() {
        trueCallerBridge.clearSession()
    }

    /**
     * The pair's optional second value goes to onJob before the first value is delivered as the
     * response.
     */
    override suspend fun fetchData(params: Map<String, String>, onJob: (String) -> Unit) {
        val result = serverHandler.fetchAuthResult(params)
        result.second?.let(onJob)
        invokeResponse(result.first)
    }

    /**
     * Blank tokens and musids are left out. Only OutOfMemoryError is caught; it is logged and the
     * event is dropped.
     */
    override fun logEvent(
        eventName: String,
        eventParams: JSONObject,
        token: String?,
        musid: String?
    ) {
        try {
            val params = SdkSerializer.buildEventParams(eventName, eventParams)
            token?.takeIf { it.isNotBlank() }?.let { params["token"] = it }
            musid?.takeIf { it.isNotBlank() }?.let { params["musid"] = it }

            EventTracker.trackQuery(with(SdkSerializer) { params.toLinkedMap() })
        } catch (oom: OutOfMemoryError) {
            Logger.logError(oom)
        }
    }

    override fun initTrueCaller(
        context: Context,
        request: PriradorTruecallerRequest,
        callback: TruecallerCallback
    ): Boolean {
        return trueCallerBridge.initialize(context, request, callback)
    }

    override suspend fun startOtpFlow(
        request: ApiRequest,
        responseCb: (AuthResult) -> Unit,
        onSessionInfo: (SessionInfo) -> Unit,
        onToken: (String) -> Unit
    ) {
        // coroutineScope makes this call wait until startFlow and any children it launched finish.
        coroutineScope {
            // Disabled means handleOnetapResponse lets every result of this flow through
            // unchanged.
            authType = OnetapAuthType.Disabled
            lastSubscriptionId = -1
            // Assign the callback before shouldProceed, which may call invokeResponse. Reading the
            // responseCallback before it is set drops the response.
            this@PriradorServiceImpl.responseCallback = responseCb
            if (!shouldProceed(request)) return@coroutineScope
            startFlow(request, null, onSessionInfo, onToken)
        }
    }

    override fun getService(): ServiceState = this

    /**
     * Example: fallback true with providerInfo {"k":"v"} logs
     * {"fallback":"true","providerType":…,"providerInfo":{"k":"v"}}; an empty map leaves
     * providerInfo out.
     */
    override fun sendProviderEvent(
        event: SdkEvent,
        isFallback: Boolean,
        providerType: ProviderType,
        providerInfo: Map<String, String>
    ) {
        val eventName = SdkEvent.toEventName(event)
        val params = JSONObject().apply {
            put("fallback", isFallback.toString())
            put("providerType", ProviderType.toTypeName(providerType))
            if (providerInfo.isNotEmpty()) {
                val nested = JSONObject()
                providerInfo.forEach { (k, v) -> nested.put(k, v) }
                put("providerInfo", nested)
            }
        }
        logEvent(eventName, params)
    }

    override fun registerResponseCallback(callback: (AuthResult) -> Unit) {
        responseCallback = callback
    }

    /**
     * Activity results are forwarded to the Truecaller bridge only when the activity is a
     * FragmentActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (activity is FragmentActivity) {
            trueCallerBridge.handleActivityResult(activity, requestCode, resultCode, data)
        }
    }

    /**
     * handleOnetapResponse may consume the result first, and code 9110 is dropped silently. ONETAP
     * results start SIM or device binding, reset one-tap state and store session tokens. After
     * logging, delivery happens on Main once the binding job finishes.
     */
    fun invokeResponse(response: AuthResult) {
        if (handleOnetapResponse(response)) return
        if (response.code == 9110) return
        // Stays null for other sources or when the SDK is not initialized, so delivery then
        // proceeds without waiting.
        var deviceJob: Deferred<*>? = null
        if (response.source == AuthSource.ONETAP) {
            if (PriradorSdkManager.isInitialized) {
                val ctx = activity.applicationContext
                // Only the first identity of data.identities decides which binding runs.
                val identity = response.body?.optJSONObject("data")
                    ?.optJSONArray("identities")
                    ?.optJSONObject(0)
                if (identity != null) {
                    val channel = identity.optString("channel")
                    val method = identity.optJSONArray("methods")?.optString(0).orEmpty()
                    val silentAuth = channel == "SILENT_AUTH"
                    // Example: channel "OTP" with methods ["SMS"] takes the SIM branch below;
                    // channel "OTP" with ["WHATSAPP"] runs deviceHandler.
                    val otpSms = channel == "OTP" && method == "SMS"
                    if (!silentAuth && !otpSms) {
                        // SimBinder is invoked as a function with the async coroutine's scope.
                        deviceJob = scope.async(Dispatchers.IO) { deviceHandler(this) }
                    } else {
                        // Only reuse a SIM whose subscription is known and still the default data one
                        val targetSub = if (autoReadState.isAutoReadEnabled()) {
                            (autoReadState.getChannel() as? AutoReadChannel.SmsInfo)?.subscriptionId?.toInt()
                        } else if (lastSubscriptionId != -1) {
                            val currentSub = getDefaultDataSubscriptionId()
                            // Example: remembered 2 and default data 2 binds to 2; a default of 3
                            // gives null and falls back to deviceHandler.
                            if (currentSub == lastSubscriptionId) currentSub else null
                        } else null
                        deviceJob = if (targetSub != null) {
                            scope.async(Dispatchers.IO) { bindSimWithSubscription(ctx, targetSub) }
                        } else {
                            scope.async(Dispatchers.IO) { deviceHandler(this) }
                        }
                    }
                } else {
                    deviceJob = scope.async(Dispatchers.IO) { deviceHandler(this) }
                }
            }
            // One-tap state is cleared after every ONETAP response, whether or not the SDK
            // is initialized.
            lastSubscriptionId = -1
            autoReadState.reset()
            PriradorSdkManager.setWebAuthnData(null)
            // Tokens are stored, and the update loop started, only when sessionToken, refreshToken
            // and sessionTokenJWT are all non-empty; missing keys read as empty strings.
            if (SessionManager.create().isInitialized()) {
                val info = response.body?.optJSONObject("sessionInfo")
                info?.let { obj ->
                    val token = obj.optString("sessionToken").orEmpty()
                    val refresh = obj.optString("refreshToken").orEmpty()
                    val jwt = obj.optString("sessionTokenJWT").orEmpty()
                    if (jwt.isNotEmpty() && token.isNotEmpty() && refresh.isNotEmpty()) {
                        val tokens = SessionTokens(
                            sessionToken = token,
                            refreshToken = refresh,
                            sessionTokenJWT = jwt
                        )
                        val sessionManager = SessionManager.create()
                        sessionManager.storeSession(tokens, PriradorSdkManager.merchantState)
                        sessionManager.startSessionUpdateLoop()
                    }
                }
            }
        }

        // 9103, 9104 and 9100 are reported as a headless timeout together with the merchant config
        when (response.code) {
            // The three timeout branches are identical: the merchant config is serialised through
            // Gson, or an empty object is used when none is loaded; these codes skip
            // handleResponse, so no native_response_headless_sdk event is logged for them.
            9103 -> {
                val model = authHandler.getMerchantConfig()
                val json = model?.let {
                    JSONObject(SdkSerializer.getGson().toJson(it, object : TypeToken<MerchantConfigResponse>() {}.type))
                } ?: JSONObject()
                logEvent("native_headless_timeout", json)
            }

            9104 -> {
                val model = authHandler.getMerchantConfig()
                val json = model?.let {
                    JSONObject(SdkSerializer.getGson().toJson(it, object : TypeToken<MerchantConfigResponse>() {}.type))
                } ?: JSONObject()
                logEvent("native_headless_timeout", json)
            }

            9100 -> {
                val model = authHandler.getMerchantConfig()
                val json = model?.let {
                    JSONObject(SdkSerializer.getGson().toJson(it, object : TypeToken<MerchantConfigResponse>() {}.type))
                } ?: JSONObject()
                logEvent("native_headless_timeout", json)
            }

            else -> { SdkSerializer.handleResponse(response) { json, token, musid ->
                    sendHeadlessResponse(json, token, musid)
                } }
        }

        // Delivery runs on Main in the companion scope, so it still happens after stopFlow. join
        // waits for the binding job whether it succeeded or failed.
        val pendingJob = deviceJob
        scope.launch(Dispatchers.Main) {
            pendingJob?.join()
            handleFingerprintAwait(this@PriradorServiceImpl, response, null)
        }
    }

    /**
     * Always dismisses the sheet first. It consumes a result only when authType is Configured, its
     * auth config is not enabled and the source is not ONETAP; retries are then sent straight to
     * responseCallback on Main, bypassing invokeResponse.
     */
    private fun handleOnetapResponse(result: AuthResult): Boolean {
        dismissLoadingDialog()
        if (authType is OnetapAuthType.Configured) {
            val headless = (authType as OnetapAuthType.Configured).authConfig
            if (!headless.enable() && result.source != AuthSource.ONETAP) {
                when (result.source) {
                    AuthSource.OTP_AUTO_READ -> {
                        // Assumes auto-read results carry a body, as those built by
                        // handleAutoReadResult do; the verification result re-enters
                        // invokeResponse.
                        val otp = result.body!!.optString("otp").orEmpty()
                        val params = mutableMapOf("otp" to otp)
                        addAutoReadInfo(params)
                        authCallbackUseCase.startAuth(params) { invokeResponse(it) }
                    }

                    AuthSource.VERIFY -> {
                        // This local shadows the authType property for the rest of the branch.
                        val authType = result.body?.optString("authType")
                        if (authType == "SILENT_AUTH") {
                            // A silent-auth verify result leads to a retry only for code 9106;
                            // other silent-auth results are consumed with no response.
                            if (result.code == 9106) {
                                scope.launch(Dispatchers.Main) {
                                    responseCallback?.invoke(AuthResult.retry())
                                }
                            }
                        } else {
                            scope.launch(Dispatchers.Main) { responseCallback?.invoke(AuthResult.retry()) }
                        }
                    }

                    AuthSource.INITIATE -> {
                        // A successful INITIATE result is consumed with no response; any other
                        // code sends a retry.
                        if (result.code != 200) {
                            scope.launch(Dispatchers.Main) { responseCallback?.invoke(AuthResult.retry()) }
                        }
                    }

                    else -> Unit
                }
                return true
            }
        }

        return false
    }

    /**
     * Starts the SMS listener and the handshake listener; both report to handleAutoReadResult,
     * whose guard keeps only the first OTP.
     */
    internal fun startHeadlessAutoRead(context: Context) {
        trackEvent("native_sms_otp_autoread_start_android_headless_sdk")
        AutoReadSDK.start(context) { result -> handleAutoReadResult(result) }
        trackEvent("native_whatsapp_otp_autoread_start_android_headless_sdk_zerotap")
        AutoReadSDK.startHandshake(context) { result -> handleAutoReadResult(result) }
    }

    private fun sendHeadlessResponse(params: JSONObject, token: String?, musid: String?) {
        logEvent("native_response_headless_sdk", params, token, musid)
    }

    /**
     * Each optional module is resolved by reflection to its Kotlin object INSTANCE and tried on
     * its own, so a missing Google module does not stop the Meta one.
     */
    private fun loadOptionalModules() {
        try {
            val googleKt = Class.forName("com.prirador.fusiongoogle.GoogleFusionManager")
            val googleInstance = googleKt.getField("INSTANCE").get(null)
            val method = googleKt.getMethod("getGoogleCredentialSdk", Context::class.java)
            // The Google factory takes a Context and the Meta one below takes an Activity; as?
            // leaves the handler null for any other return type.
            googleSsoHandler = method.invoke(googleInstance, activity) as? SsoHandler
        } catch (e: ClassNotFoundException) {
            Logger.logDebugException(e)
        } catch (e: NoSuchFieldException) {
            Logger.logDebugException(e)
        } catch (e: IllegalAccessException) {
            Logger.logDebugException(e)
        } catch (e: NoSuchMethodException) {
            Logger.logDebugException(e)
        } catch (e: InvocationTargetException) {
            Logger.logDebugException(e)
        }

        try {
            val metaKt = Class.forName("com.prirador.fusionmeta.MetaFusionManager")
            val metaInstance = metaKt.getField("INSTANCE").get(null)
            val method = metaKt.getMethod("getFacebookSignInSdk", Activity::class.java)
            facebookSsoHandler = method.invoke(metaInstance, activity) as? SsoHandler
        } catch (e: ClassNotFoundException) {
            Logger.logDebugException(e)
        } catch (e: NoSuchFieldException) {
            Logger.logDebugException(e)
        } catch (e: IllegalAccessException) {
            Logger.logDebugException(e)
        } catch (e: NoSuchMethodException) {
            Logger.logDebugException(e)
        } catch (e: InvocationTargetException) {
            Logger.logDebugException(e)
        }
    }

    /**
     * Collects until stopFlow cancels serviceScope; each emission goes through the same single-OTP
     * guard.
     */
    private fun observeSmsFlow() {
        serviceScope.launch {
            timerController.observeSms()
                .collect { handleAutoReadResult(it) }
        }
    }

    /**
     * Every timer emission is delivered as an ordinary response, with all of invokeResponse's
     * handling.
     */
    private fun observeTimerFlow() {
        serviceScope.launch {
            timerController.observeTimer()
                .collect { invokeResponse(it) }
        }
    }

    /**
     * Both callbacks run on Main, with the token before the session info.
     */
    internal suspend fun deliverSessionInfo(
        sessionInfo: SessionInfo,
        onSessionInfo: (SessionInfo) -> Unit,
        onToken: (String) -> Unit,
    ) {
        withContext(Dispatchers.Main) {
            sessionInfo.token?.let(onToken)
            onSessionInfo(sessionInfo)
        }
    }

    /**
     * Requires sdkAuthParams to be non-null; the starter is invoked with the Main coroutine's
     * scope.
     */
    internal suspend fun handleFallback(
        response: PostIntentUseCaseResponse,
        onToken: (String) -> Unit,
    ) {
        withContext(Dispatchers.Main) {
            SocialLoginStarter(response.sdkAuthParams!!, this@PriradorServiceImpl, onToken)(this)
        }
    }

    /**
     * On a successful status check, the token (when present) goes to onToken before the result is
     * delivered. When the check fails, the intent is posted again in fetch mode, auto-read
     * restarts and the new state is processed.
     */
    internal suspend fun resumeSession(
        lastResponse: PostIntentUseCaseResponse,
        request: ApiRequest,
        onToken: (String) -> Unit,
        onSessionInfo: (SessionInfo) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val statusResult = serverHandler.checkStatus(PriradorSdkManager.getState())
            if (statusResult.isSuccess) {
                val pair = statusResult.getOrNull()!!
                val token = pair.second
                if (token != null) {
                    onToken(token)
                }
                invokeResponse(pair.first)
                return@withContext
            }
            if (!statusResult.isFailure) return@withContext

            // the status could not be fetched, so the post intent call is made again in fetch mode
            val response = if (request.phone == null) {
                // Without a phone request, the stored uid is used; otherwise the phone request is
                // marked as a fetch and its session uid is used.
                postIntentUseCase.startPostIntent(request, PriradorSdkManager.getUid(), true)
            } else {
                request.phone!!.isFetch = true
                postIntentUseCase.startPostIntent(request, request.phone!!.session.uid, true)
            }

            withContext(Dispatchers.Main) {
                startHeadlessAutoRead(activity.applicationContext)
            }

            runOnetap(response, request, onToken, onSessionInfo)
        }
    }

    /**
     * The timer starts on Main with the posted intent's settings, which may be null.
     */
    internal suspend fun startTimer(response: PostIntentUseCaseResponse) {
        withContext(Dispatchers.Main) {
            timerController.start(response.tokenAsIdUIdAndTimerSettings?.timerSettings)
        }
    }

    /**
     * Returns without polling when no timer settings exist. The intent must be non-null.
     */
    internal suspend fun pollResult(
        response: PostIntentUseCaseResponse,
        onSessionInfo: (SessionInfo) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val timerSettings = response.tokenAsIdUIdAndTimerSettings?.timerSettings ?: return@withContext
            val pollResponse = silentAuthHandler.authenticate(response.intent!!, timerSettings, response.policy)

            if (pollResponse.getPriradorResponse().isNotEmpty()) {
                // Results are delivered in order. A ONETAP result ends the poll, and an error code
                // listed in AuthErrorCodes clears the timer and ends the flow. Otherwise the new
                // session info is published and the timer restarts with the poll's settings.
                for (result in pollResponse.getPriradorResponse()) {
                    invokeResponse(result)
                    if (result.source == AuthSource.ONETAP) return@withContext

                    val errorCode = result.response?.optString("errorCode")
                    // a terminal error code ends the flow
                    if (errorCode in AuthErrorCodes.codes()) {
                        trackEvent("native_sna_auth_terminal_response")
                        timerController.clear()
                        return@withContext
                    }
                }
            }

            pollResponse.getTokenAsIdUIdAndTimerSettings()?.let(onSessionInfo)
            timerController.start(pollResponse.getTokenAsIdUIdAndTimerSettings()?.timerSettings)
        }
    }

    /**
     * Only the scheme and host are logged, never the path or query, before the URI opens in a
     * Custom Tab.
     */
    internal suspend fun onDeeplinkReceived(uri: Uri) {
        withContext(Dispatchers.Main) {
            val infoMap = JSONObject()
            infoMap.put("channel", "${uri.scheme}://${uri.host}")
            logEvent("native_deeplink_headless_sdk", infoMap)
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(activity, uri)
        }
    }

    /**
     * Delivery on Main, through the same invokeResponse handling as other results.
     */
    internal suspend fun deliverResult(result: AuthResult) {
        withContext(Dispatchers.Main) {
            invokeResponse(result)
        }
    }

    /**
     * NEW_TASK is set on the view intent. Any launch failure other than cancellation is reported
     * as a 9001 error whose message carries defaultMessage, not the URI.
     */
    internal suspend fun openUri(uri: Uri, defaultMessage: String) {
        withContext(Dispatchers.Main) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    invokeResponse(buildIntentError(defaultMessage))
                }
            }
        }
    }

    /**
     * Passkey authentication runs on IO, and its result is returned to the caller.
     */
    internal suspend fun verify(code: String) = withContext(Dispatchers.IO) {
        passkeyHandler.authenticate(code)
    }

    /**
     * The enabled flag and channel are set together on an accepted OTP and cleared together by
     * reset.
     */
    private class AutoReadState {
        private var autoReadEnabled = false
        private var channel: AutoReadChannel? = null

        fun isAutoReadEnabled(): Boolean = autoReadEnabled
        fun setAutoReadEnabled(value: Boolean) {
            autoReadEnabled = value
        }

        fun getChannel(): AutoReadChannel? = channel
        fun setChannel(value: AutoReadChannel?) {
            channel = value
        }

        fun reset() {
            autoReadEnabled = false
            channel = null
        }
    }

    companion object {
        /**
         * Shared by every instance and never cancelled in this class, so results launched here are
         * still delivered after stopFlow.
         */
        val scope = CoroutineScope(
            Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
                Logger.logDebug("CoroutineException: ${e.message}")
            }
        )
    }
}
