/*
 * Sends one event as a GET whose query string is built from queryMap, with its URL taken from
 * hostOr by default.
 */
package network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface EventsApi {
    @GET
    suspend fun pushEvent(
        @Url
        url: String = hostOr("https://events.example/events/", "events/"),
        @QueryMap
        queryMap: Map<String, String>,
    ): Response<Unit>
}
