/*
 * Turns an API method name and a loose parameter map into one request model. It POSTs that model
 * as JSON to the base URL named in the manifest meta-data, and keeps the raw answers of initialize
 * and handle_deeplink in PreferenceManager. Token, platform and install id come from the
 * parameters first, then from stored values. Each call builds a fresh client through createApi,
 * which reads its signing values from SecurePreferenceManager. An unknown method name throws
 * IllegalArgumentException before any network work.
 */
package io.fenbelor.sdk.network

import android.content.Context
import android.content.pm.PackageManager
import io.fenbelor.sdk.models.request.CapturePaymentApiRequest
import io.fenbelor.sdk.models.request.HandleDeeplinkRequest
import io.fenbelor.sdk.models.request.IntegrationRequest
import io.fenbelor.sdk.models.request.RemovePaymentApiRequest
import io.fenbelor.sdk.models.request.SetCustomerUserIdRequest
import io.fenbelor.sdk.models.request.SetUserDataRequest
import io.fenbelor.sdk.models.request.TrackEventApiRequest
import io.fenbelor.sdk.models.request.TriggerRequest
import io.fenbelor.sdk.models.request.UpdatePushTokenRequest
import io.fenbelor.sdk.utils.HmacSigningInterceptor
import io.fenbelor.sdk.utils.InstallInstanceIdProvider
import io.fenbelor.sdk.utils.PreferenceManager
import io.fenbelor.sdk.utils.SecurePreferenceManager
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Sends one API operation to the attribution server, POSTing the request model as JSON to
 * `<base url>/<apiMethod>`. Token, install id and signing keys come from what init stored.
 * A non-2xx answer throws [HttpException], a network failure an IOException.
 */
class ApiExecutor(private val context: Context) {

    companion object {
        /** Manifest meta-data naming the attribution server's base URL. */
        const val BASE_URL_KEY = "com.fenbelor.BaseUrl"
        const val PLATFORM = "android"
        internal const val TOKEN_KEY = "token"
        /**
         * Read by storedDeviceData for handle_deeplink; a blank entry sends an empty device_data
         * map.
         */
        internal const val DEVICE_DATA_KEY = "device_data"
        /**
         * Written with the raw answer of initialize, as DEEPLINK_KEY is with that of
         * handle_deeplink, even when the answer is empty.
         */
        internal const val ATTRIBUTION_KEY = "attribution_data"
        internal const val DEEPLINK_KEY = "deeplink_data"
        /**
         * Each plain name goes with its _SECURE partner as the two arguments of
         * SecurePreferenceManager.getString in createApi, one pair for the secret and one for the
         * key id.
         */
        internal const val SECRET_KEY = "secret_key"
        internal const val SECRET_KEY_SECURE = "secret_key_secure"
        internal const val KEY_ID = "key_id"
        internal const val KEY_ID_SECURE = "key_id_secure"
        /**
         * With LONG_OR_DOUBLE, whole JSON numbers in stored device data come back as Long and the
         * rest as Double, so 3 reads as 3L rather than Gson's default 3.0.
         */
        private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    }

    private interface Api {
        @POST
        suspend fun post(@Url path: String, @Body body: Any): Response<ResponseBody>
    }

    /**
     * Runs on Dispatchers.IO and returns only true; every failure reaches the caller as an
     * exception.
     */
    suspend fun executeApiCall(apiMethod: String, parameters: Map<String, Any>): Boolean =
        withContext(Dispatchers.IO) {
            val prefs = PreferenceManager(context)
            // A missing or non-string value falls back to the stored one, and an absent stored
            // value gives "", which is then sent as the token.
            val token = parameters["token"] as? String ?: prefs.getString(TOKEN_KEY)
            val platform = parameters["platform"] as? String ?: PLATFORM
            val installId = parameters["installInstanceId"] as? String
                ?: prefs.getString(InstallInstanceIdProvider.STORAGE_KEY)

            // Parameter keys are camelCase and request fields snake_case. For initialize,
            // deviceData is merged with the version pairs, and the later pairs win: deviceData
            // {os: 14} with packageVersion 1.2 and no debug gives {os: 14, package_version: 1.2,
            // app_version: null}. Debug is added only when present. In the cases that cast with
            // "as", a missing required value throws.
            val body: Any = when (apiMethod) {
                "initialize" -> TriggerRequest(
                    token = token,
                    user_data = emptyMap(),
                    platform = platform,
                    data = asMap(parameters["deviceData"]) + listOfNotNull(
                        "package_version" to parameters["packageVersion"],
                        "app_version" to parameters["appVersion"],
                        parameters["debug"]?.let { "debug" to it },
                    ),
                    install_instance_id = installId,
                    link = parameters["link"] as? String,
                    source = parameters["source"] as? String,
                )
                "signup" -> TriggerRequest(
                    token = token,
                    user_data = snakeCaseKeys(asMap(parameters["userData"])),
                    platform = platform,
                    data = asMap(parameters["additionalData"]),
                    install_instance_id = installId,
                    event = "signup",
                )
                "set_user_data" ->
                    SetUserDataRequest(token, snakeCaseKeys(asMap(parameters["userData"])), platform, installId)
                "set_customer_user_id" ->
                    SetCustomerUserIdRequest(token, parameters["userId"] as String, platform, installId)
                "update_integrations" ->
                    IntegrationRequest(token, installId, asMap(parameters["integrationData"]), platform)
                "capture_payment" -> asMap(parameters["paymentData"]).let {
                    // paymentId, userId, type and status must be strings and amount any Number, so
                    // 12 becomes 12.0; eventData must be a map or absent.
                    @Suppress("UNCHECKED_CAST")
                    CapturePaymentApiRequest(
                        token = token,
                        platform = platform,
                        payment_id = it["paymentId"] as String,
                        user_id = it["userId"] as String,
                        amount = (it["amount"] as Number).toDouble(),
                        type = it["type"] as String,
                        status = it["status"] as String,
                        install_instance_id = installId,
                        event_data = it["eventData"] as Map<String, Any>?,
                    )
                }
                "remove_payment" -> asMap(parameters["removeData"]).let {
                    // Unlike capture_payment, missing or non-string ids are sent as "" instead of
                    // throwing.
                    RemovePaymentApiRequest(
                        token, platform, it["paymentId"] as? String ?: "", it["userId"] as? String ?: "", installId
                    )
                }
                "send_event" -> TrackEventApiRequest(
                    token = token,
                    event_name = parameters["eventName"] as String,
                    event_data = parameters["eventData"]?.let { asMap(it) },
                    event_id = parameters["eventId"] as? String,
                    platform = platform,
                    install_instance_id = installId,
                )
                "update_push_token" ->
                    UpdatePushTokenRequest(token, parameters["pushToken"] as String, platform, installId)
                "handle_deeplink" -> HandleDeeplinkRequest(
                    token = token,
                    platform = platform,
                    install_instance_id = installId,
                    deeplink_url = parameters["deeplinkUrl"] as String,
                    device_data = storedDeviceData(prefs),
                    meta_install_referrer = parameters["metaInstallReferrer"]?.let { asMap(it) },
                )
                else -> throw IllegalArgumentException("Unknown API method: $apiMethod")
            }

            // The method name doubles as the relative path, so initialize is posted to the base
            // URL followed by initialize.
            val response = createApi().post(apiMethod, body)
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            // An absent body reads as "". The save below uses commit, so a read of the stored
            // answer right after this call already sees it.
            val answer = response.body()?.string().orEmpty()
            // The answers that callers read later: attribution (getAttributionData) and the deep link.
            when (apiMethod) {
                "initialize" -> prefs.saveStringSynchronously(ATTRIBUTION_KEY, answer)
                "handle_deeplink" -> prefs.saveStringSynchronously(DEEPLINK_KEY, answer)
            }
            true
        }

    private fun createApi(): Api {
        val securePrefs = SecurePreferenceManager(context)
        // Built anew for each call, so signing values stored after an earlier call are picked up.
        val client = OkHttpClient.Builder()
            .addInterceptor(
                HmacSigningInterceptor(
                    context,
                    context.packageName,
                    securePrefs.getString(SECRET_KEY, SECRET_KEY_SECURE),
                    securePrefs.getString(KEY_ID, KEY_ID_SECURE),
                )
            )
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
    }

    private fun baseUrl(): String {
        // A missing manifest entry throws IllegalStateException after the request body is built
        // but before anything is sent.
        val url = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(BASE_URL_KEY)
            ?: throw IllegalStateException("Meta-data $BASE_URL_KEY is not set")
        // Retrofit rejects a base URL whose path lacks a trailing slash, so one is added: a base
        // ending in /api becomes /api/, and initialize then resolves under api instead of
        // replacing it.
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * A blank or absent entry gives an empty map; otherwise the stored text is parsed as a JSON
     * object with the number rule above.
     */
    private fun storedDeviceData(prefs: PreferenceManager): Map<String, Any?> =
        prefs.getString(DEVICE_DATA_KEY).takeIf { it.isNotBlank() }
            ?.let { gson.fromJson<Map<String, Any?>>(it, object : TypeToken<Map<String, Any?>>() {}.type) }
            ?: emptyMap()

    /**
     * Anything that is not a Map, null included, becomes an empty map; the cast does not check key
     * or value types.
     */
    @Suppress("UNCHECKED_CAST")
    private fun asMap(value: Any?): Map<String, Any?> = value as? Map<String, Any?> ?: emptyMap()

    /** userData travels with camelCase keys (mixpanelDistinctId); the server reads snake_case. */
    private fun snakeCaseKeys(map: Map<String, Any?>): Map<String, Any?> =
        map.mapKeys { (key, _) -> key.replace(Regex("[A-Z]")) { "_" + it.value.lowercase() } }
}
