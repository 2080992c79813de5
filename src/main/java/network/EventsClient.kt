/*
 * Lazily builds an EventsApi over its own OkHttpClient with fixed 30-second timeouts and no
 * interceptors, so event pushes are not cancelled, logged or given the parameters that ApiClients
 * adds.
 */
package network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class EventsClient {
    private val gson: Gson =
        GsonBuilder().setLenient().create()

    private val httpClientLazy: Lazy<OkHttpClient> = lazy { buildEventsHttpClient() }
    private val httpClient: OkHttpClient
        get() = httpClientLazy.value


    private val eventsApiLazy: Lazy<EventsApi> = lazy { createEventsApi() }
    val eventsApi: EventsApi get() = eventsApiLazy.value


    private fun createEventsApi(): EventsApi =
        Retrofit.Builder()
            .baseUrl(hostOr("https://events.example/events/", "events/"))
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(EventsApi::class.java)

    private fun buildEventsHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
}
