package app.secure

import app.device.Logger
import app.device.ResponseMapper
import com.google.gson.GsonBuilder
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager
import java.util.concurrent.TimeUnit
import network.ErrorLoggingInterceptor
import network.SessionApi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Provides a [SessionApi] instance built with Retrofit and OkHttp.
 *
 * @param timeoutSeconds Timeout value in seconds for network connections.
 */
internal class ApiClientProvider(timeoutSeconds: Long) : ResultWrapper() {

    /**
     * Every request and response body of this service is converted through this one Gson instance,
     * passed to the converter factory below.
     */
    private val gson = GsonBuilder().setLenient().create()

    /** Lazy-initialized [SessionApi] client for API communication. */
    val apiService: SessionApi by lazy { buildService(timeoutSeconds) }

    /**
     * Builds the [SessionApi] instance using Retrofit and OkHttp.
     *
     * @param timeoutSeconds Timeout in seconds for network operations.
     * @return Configured [SessionApi] instance.
     */
    private fun buildService(timeoutSeconds: Long): SessionApi {
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(network.hostOr("https://api.auth-service.example/"))

        // The same timeoutSeconds value goes to all three builder calls, so they cannot be tuned
        // separately from the constructor.
        val clientBuilder = OkHttpClient().newBuilder().connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)

        clientBuilder.addInterceptor(ErrorLoggingInterceptor())

        // Body-level logging is attached only when headless mode is enabled; at Level.BODY full
        // request and response bodies reach Logger.logDebug.
        if (SdkManager.isHeadlessEnabled()) {
            val logging = HttpLoggingInterceptor { Logger.logDebug(it) }
                .apply { level = HttpLoggingInterceptor.Level.BODY }
            clientBuilder.addInterceptor(logging)
        }

        return retrofitBuilder
            .client(clientBuilder.build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(SessionApi::class.java)
    }

    /**
     * Sends a session authentication request with the provided [headers] and [body].
     *
     * @param headers Request headers.
     * @param body Request body.
     * @return [Result] wrapping the parsed response.
     */
    suspend fun fetchWithParams(
        headers: Map<String, String>,
        body: Map<String, String>
    ) = callSafely {
        val response = apiService.authenticateSession(headers, body)
        // A successful call yields Result.success of the parsed body, produced by
        // ResponseMapper.parseBody.
        Result.success(ResponseMapper.parseBody(response))
    }

    companion object
}
