/*
 * Builds the Retrofit services behind the SDK's network calls: a lazily created TransactionApi
 * over one shared OkHttpClient, and on demand a RawJsonApi whose own client filters host addresses
 * through IpFamilyDns. The shared client runs its three application interceptors in the order they
 * are added: InFlightRequestInterceptor first, then ErrorLoggingInterceptor, then
 * AuthRequestInterceptor. As a result, the logged request is the one before the SDK parameters are
 * added, and the measured latency covers that rewrite plus the network call. The policy client has
 * only the redirect-logging network interceptor, so its requests get no added parameters and
 * produce no API response events.
 */
package network

import android.content.Context
import app.init.SdkInitializer
import app.device.OtpHashUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/** Base URL: the `prirador.server` system property (plus [path]) when set, else [host]. */
internal fun hostOr(host: String, path: String = ""): String =
    System.getProperty("prirador.server")?.let { it.trimEnd('/') + "/" + path } ?: host

/**
 * timeoutSeconds applies only to the shared client; policy clients use their own fixed 30-second
 * timeouts.
 */
internal class ApiClients(
    private val context: Context,
    private val timeoutSeconds: Long,
    private val isDebug: Boolean
) {
    /**
     * Lenient parsing lets the Gson converter accept loosely formed JSON in user-auth responses.
     */
    private val gson: Gson =
        GsonBuilder()
            .setLenient()
            .create()

    /**
     * Built on first access and then reused, so every TransactionApi call shares one connection
     * pool and one set of interceptors.
     */
    private val httpClientLazy: Lazy<OkHttpClient> = lazy { buildHttpClient() }
    private val httpClient: OkHttpClient
        get() = httpClientLazy.value

    /**
     * The first read of userAuthApi builds the shared client and the Retrofit service; later reads
     * return the same instance.
     */
    private val userAuthApiLazy: Lazy<TransactionApi> = lazy { buildUserAuthApi() }
    val userAuthApi: TransactionApi
        get() = userAuthApiLazy.value

    private fun buildHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor(InFlightRequestInterceptor())
            .addInterceptor(ErrorLoggingInterceptor())
            .addInterceptor(AuthRequestInterceptor())
            .build()

    /**
     * hostOr with an empty path turns a set override into its trimmed value plus a single '/',
     * which keeps the trailing slash that Retrofit requires of a base URL.
     */
    private fun buildUserAuthApi(): TransactionApi =
        Retrofit.Builder()
            .baseUrl(hostOr("https://user-auth.example/"))
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(TransactionApi::class.java)

    /**
     * Each call builds a fresh client and service for the given address family; the lazy is read
     * straight away, so the client is built during this call, and the scalars converter returns
     * response bodies as raw Strings.
     */
    fun createPolicyApi(policy: IpPolicy): RawJsonApi {
        val policyClient = lazy { buildPolicyClient(policy) }
        return Retrofit.Builder()
            .baseUrl(hostOr("http://80.in.safr.sekuramobile.com"))
            .client(policyClient.unwrapClient())
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(RawJsonApi::class.java)
    }

    /**
     * Timeouts here are fixed at 30000 ms each and do not follow timeoutSeconds.
     */
    private fun buildPolicyClient(policy: IpPolicy) : OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .dns(IpFamilyDns(policy))
        addRedirectInterceptor(builder)
        return builder.build()
    }

    private fun Lazy<OkHttpClient>.unwrapClient():OkHttpClient = value

    // REQUEST INTERCEPTORS

    private fun addRedirectInterceptor(builder: OkHttpClient.Builder) {
        // As a network interceptor it sees every redirect hop that OkHttp follows, not only the
        // final response.
        builder.addNetworkInterceptor(RedirectInterceptor())
    }

    class RedirectInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            // For any 3xx hop, such as a 302, the code and the Location header are logged; nothing
            // is logged when getService() returns null, and a missing Location leaves only the
            // code, because Android's JSONObject.put drops a key whose value is null.
            if (response.code in 300..399) {
                val locationUrl = response.header("Location")
                SdkManager.getService()?.logEvent(
                    "native_sna_redirected",
                    JSONObject().apply {
                        put("location", locationUrl)
                        put("code", response.code)
                    })
            }
            // The response is always passed on unchanged, whether or not it was logged.
            return response
        }
    }

    /**
     * Adds install and session identifiers to outgoing calls: to the query string for GET and to
     * the JSON body for POST, reporting version V3 and V4 respectively.
     */
    class AuthRequestInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            if (request.method.equals("GET", ignoreCase = true)) {
                // addQueryParameter appends, so a parameter that already appears in the URL is
                // kept and a second copy is added after it.
                val newUrl = request.url.newBuilder()
                    .addQueryParameter("origin", "https://site.example")
                    .addQueryParameter("version", "V3")
                    .addInstallParams(SdkInitializer)
                    .addSessionParams(SdkManager)
                    .build()

                val newRequest = request.newBuilder().url(newUrl).build()
                return chain.proceed(newRequest)
            }

            // The whole body is read into memory and must be JSON object text, or the JSONObject
            // constructor throws JSONException and the call fails; each put replaces any key of
            // the same name sent by the caller.
            if (request.method.equals("POST", ignoreCase = true) && request.body != null) {
                val requestBody = request.body!!
                val buffer = Buffer()
                requestBody.writeTo(buffer)
                val currentBodyString = buffer.readString(Charsets.UTF_8)

                val bodyJson = JSONObject(currentBodyString)

                bodyJson.put("origin", "https://site.example")
                bodyJson.put("version", "V4")
                bodyJson.put("tsId", SdkInitializer.tsId)
                bodyJson.put("inId", SdkInitializer.inId)
                bodyJson.put("deviceInfo", SdkManager.config.getDeviceInfo().toString())
                bodyJson.put("loginUri", SdkManager.redirectUri)
                bodyJson.put("appId", SdkManager.version)
                bodyJson.put("isHeadless", true)
                bodyJson.put("packageName", SdkInitializer.packageName)
                bodyJson.put("package", SdkInitializer.packageName)
                bodyJson.put("otpHash", OtpHashUtil.otpHash())
                bodyJson.put("platform", "HEADLESS")
                // rsId is included only when getWebAuthnData() returns a value.
                SdkManager.getWebAuthnData()?.let { bodyJson.put("rsId", it) }

                // The rebuilt body is always labelled JSON in UTF-8, whatever content type the
                // original body had.
                val updatedBody = bodyJson
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val newRequest = request.newBuilder()
                    .method(request.method, updatedBody)
                    .build()

                return chain.proceed(newRequest)
            }

            // Other methods, and POST requests without a body, pass through untouched.
            return chain.proceed(request)
        }

        private fun HttpUrl.Builder.addSessionParams(sdkManager: SdkManager): HttpUrl.Builder {
            // uid is sent only when it is not blank; the token parameter carries getAuthId() and
            // asId carries getToken(), each only when non-empty.
            if (sdkManager.getUid() != null && !sdkManager.getUid().isNullOrBlank()) {
                addQueryParameter("uid", sdkManager.getUid())
            }
            if (sdkManager.getAuthId().isNotEmpty()) {
                addQueryParameter("token", sdkManager.getAuthId())
            }
            if (sdkManager.getToken().isNotEmpty()) {
                addQueryParameter("asId", sdkManager.getToken())
            }
            addQueryParameter("appId", sdkManager.version)
            addQueryParameter("loginUri", sdkManager.redirectUri)
            addQueryParameter("deviceInfo", sdkManager.config.getDeviceInfo().toString())
            // Device info and metadata are rebuilt synchronously on every GET.
            addQueryParameter("metadata", sdkManager.config.buildInfoJsonSync().toString())
            sdkManager.getWebAuthnData()?.let { addQueryParameter("rsId", it) }
            return this
        }

        private fun HttpUrl.Builder.addInstallParams(
            sdkInitializer: SdkInitializer
        ): HttpUrl.Builder {
            addQueryParameter("tsId", sdkInitializer.tsId)
            addQueryParameter("inId", sdkInitializer.inId)
            addQueryParameter("isHeadless", "true")
            addQueryParameter("platform", "android")
            addQueryParameter("isLoginPage", "false")
            addQueryParameter("packageName", sdkInitializer.packageName)
            addQueryParameter("package", sdkInitializer.packageName)
            return this
        }
    }
}
