/*
 * Singleton entry point of an attribution SDK. init saves the token, the signing keys and the
 * device data, creates an install instance id, keeps the application context and queues the
 * initialize call through ApiWorkScheduler. Each later call needs that stored context and returns
 * a Result, which fails when init has not run or when the scheduler refuses the work. destroy
 * cancels queued work and drops the instance, so getInstance then builds a fresh one that needs
 * init again.
 */
package io.fenbelor.sdk

import android.content.Context
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.models.response.AttributionData
import io.fenbelor.sdk.models.response.DeeplinkData
import io.fenbelor.sdk.models.response.DeeplinkResponse
import io.fenbelor.sdk.network.ApiExecutor
import io.fenbelor.sdk.utils.InstallInstanceIdProvider
import io.fenbelor.sdk.utils.MetaInstallReferrerProvider
import io.fenbelor.sdk.utils.PreferenceManager
import io.fenbelor.sdk.utils.SHA256
import io.fenbelor.sdk.utils.SecurePreferenceManager
import io.fenbelor.sdk.work.ApiWorkScheduler
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Fenbelor SDK. init stores what later calls need (token, signing keys, install id, device
 * data) and queues initialize; the other calls are queued through [ApiWorkScheduler].
 * Deep links are sent directly, since their answer is the result.
 */
class FenbeLor private constructor() {

    /**
     * Set by init once its stores are written, even if queueing initialize then fails, and cleared
     * by destroy. requireContext fails while it is null.
     */
    @Volatile
    private var context: Context? = null
    /**
     * Read when signup or setUserData runs, so toggling it affects only calls made afterwards.
     */
    @Volatile
    private var piiHashingEnabled = false
    /**
     * Takes effect only if set before init, because init is the only place that calls
     * collectDeviceData.
     */
    @Volatile
    private var aaidCollectionDisabled = false
    private val gson = Gson()

    suspend fun init(
        context: Context,
        token: String,
        link: String?,
        source: String?,
        secretKey: String?,
        keyId: String?,
        debug: Boolean?,
    ): Result<Unit> = runCatching {
        val appContext = context.applicationContext
        val prefs = PreferenceManager(appContext)
        // The token save is checked, so a failed synchronous write ends init before the keys or
        // the device data are stored.
        check(prefs.saveStringSynchronously(ApiExecutor.TOKEN_KEY, token)) { "Failed to store token" }
        val securePrefs = SecurePreferenceManager(appContext)
        // Null keys are stored as empty strings rather than skipped.
        securePrefs.saveString(ApiExecutor.SECRET_KEY, ApiExecutor.SECRET_KEY_SECURE, secretKey.orEmpty())
        securePrefs.saveString(ApiExecutor.KEY_ID, ApiExecutor.KEY_ID_SECURE, keyId.orEmpty())
        val installInstanceId = InstallInstanceIdProvider.getOrCreate(appContext)
        val deviceData = collectDeviceData(appContext)
        prefs.saveStringSynchronously(ApiExecutor.DEVICE_DATA_KEY, gson.toJson(deviceData))
        // The context is stored before queueing, so later calls still find it when
        // enqueueInitialize refuses and init fails.
        this.context = appContext

        val queued = ApiWorkScheduler.enqueueInitialize(
            appContext,
            token,
            SDK_VERSION,
            appVersion(appContext),
            deviceData,
            ApiExecutor.PLATFORM,
            installInstanceId,
            link,
            source,
            debug,
        )
        // A refused enqueue fails init with "Init failed", but what was already stored stays.
        check(queued) { "Init failed" }
    }

    suspend fun signup(userData: UserDataRequest, additionalData: Map<String, Any?>?): Result<Unit> =
        queue("Signup failed") {
            // hashPii runs here, so the hashing flag at the time of the call decides whether email
            // and phone go out hashed.
            ApiWorkScheduler.enqueueSignup(
                it, hashPii(userData), additionalData, InstallInstanceIdProvider.getOrCreate(it)
            )
        }

    suspend fun setUserData(userData: UserDataRequest): Result<Unit> =
        queue("Set user data failed") { ApiWorkScheduler.enqueueSetUserData(it, hashPii(userData)) }

    suspend fun setAdditionalData(integrationData: IntegrationData): Result<Unit> =
        queue("Set additional data failed") { ApiWorkScheduler.enqueueSetAdditionalData(it, integrationData) }

    suspend fun capturePayment(paymentData: CapturePaymentRequest): Result<Unit> =
        queue("Capture payment failed") { ApiWorkScheduler.enqueueCapturePayment(it, paymentData) }

    suspend fun removePayment(removePayment: RemovePaymentRequest): Result<Unit> =
        queue("Remove payment failed") { ApiWorkScheduler.enqueueRemovePayment(it, removePayment) }

    suspend fun trackEvent(eventName: String, eventData: Map<String, Any?>?, eventId: String?): Result<Unit> =
        queue("Track event failed") { ApiWorkScheduler.enqueueSendEvent(it, eventName, eventData, eventId) }

    suspend fun setPushToken(pushToken: String): Result<Unit> =
        queue("Set push token failed") { ApiWorkScheduler.enqueueUpdatePushToken(it, pushToken) }

    /** The server's answer to initialize; null until it has arrived. */
    suspend fun getAttributionData(): Result<AttributionData?> = runCatching {
        // A blank stored string gives success with null, not a parse error.
        PreferenceManager(requireContext()).getString(ApiExecutor.ATTRIBUTION_KEY)
            .takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, AttributionData::class.java) }
    }

    suspend fun handleDeeplink(deeplinkUrl: String?): Result<DeeplinkData?> = runCatching {
        // A null URL fails the Result with IllegalArgumentException before the context is checked.
        requireNotNull(deeplinkUrl) { "Deeplink URL must not be null" }
        val context = requireContext()
        val payload = mutableMapOf<String, Any>("deeplinkUrl" to deeplinkUrl)
        // The referrer data is added only when it is non-empty; otherwise the payload holds only
        // deeplinkUrl.
        val metaInstallReferrer = MetaInstallReferrerProvider(context).getMetaInstallReferrerData()
        if (metaInstallReferrer.isNotEmpty()) {
            payload["metaInstallReferrer"] = metaInstallReferrer
        }
        // Unlike the queued calls, this one goes out directly. The answer is then read back from
        // preferences under DEEPLINK_KEY, and Gson gives null for a null string, which yields null
        // data.
        ApiExecutor(context).executeApiCall("handle_deeplink", payload)
        gson.fromJson(
            PreferenceManager(context).getString(ApiExecutor.DEEPLINK_KEY),
            DeeplinkResponse::class.java,
        )?.data
    }

    fun enablePIIHashing(enabled: Boolean) {
        piiHashingEnabled = enabled
    }

    fun isPIIHashingEnabled(): Boolean = piiHashingEnabled

    fun setDisableAaidCollection(disabled: Boolean) {
        aaidCollectionDisabled = disabled
    }

    fun isAaidCollectionDisabled(): Boolean = aaidCollectionDisabled

    /**
     * Delegates to SHA256.hash and, unlike hashPii, ignores the hashing flag.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun hashWithSHA256(input: String): String = SHA256.hash(input)

    /**
     * After destroy, an old reference keeps a null context, so its calls fail with "not
     * initialized".
     */
    fun destroy() {
        ApiWorkScheduler.cancelAllWork()
        context = null
        instance = null
    }

    private fun requireContext(): Context =
        context ?: throw IllegalStateException("FenbeLor is not initialized")

    /**
     * The context is fetched first, so without init the Result fails with IllegalStateException. A
     * false from enqueue also becomes IllegalStateException, carrying the given message.
     */
    private suspend fun queue(failure: String, enqueue: suspend (Context) -> Boolean): Result<Unit> =
        runCatching { check(enqueue(requireContext())) { failure } }

    /** With hashing on, email and phone leave the device as SHA-256 hex. */
    private fun hashPii(userData: UserDataRequest): UserDataRequest =
        if (!piiHashingEnabled) {
            userData
        } else {
            // copy keeps every other field, and a null email or phone stays null instead of being
            // hashed.
            userData.copy(email = userData.email?.let(SHA256::hash), phone = userData.phone?.let(SHA256::hash))
        }

    private suspend fun collectDeviceData(context: Context): Map<String, Any?> {
        val deviceData = mutableMapOf<String, Any?>(
            "os_version" to Build.VERSION.RELEASE,
            "api_level" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "locale" to Locale.getDefault().toLanguageTag(),
            "bundle_id" to context.packageName,
        )
        // With AAID collection disabled, the "aaid" key is left out entirely rather than set to
        // null.
        if (!aaidCollectionDisabled) {
            advertisingId(context)?.let { deviceData["aaid"] = it }
        }
        return deviceData
    }

    /** Null when Play services is missing or the user limited ad tracking. */
    private suspend fun advertisingId(context: Context): String? = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because getAdvertisingIdInfo blocks and must not run on the main
        // thread.
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
                .takeUnless { it.isLimitAdTrackingEnabled }
                ?.id
        } catch (e: Exception) {
            null
        }
    }

    private fun appVersion(context: Context): String =
        try {
            // A missing package or a null versionName gives an empty version string rather than
            // failing init.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }

    companion object {
        /**
         * Sent to the initialize call as the SDK version.
         */
        private const val SDK_VERSION = "1.0.0"

        @Volatile
        private var instance: FenbeLor? = null

        @JvmStatic
        fun getInstance(): FenbeLor =
            instance ?: synchronized(this) {
                instance ?: FenbeLor().also { instance = it }
            }
    }
}
