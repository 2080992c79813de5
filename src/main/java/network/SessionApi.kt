/*
 * Posts a string map with caller-supplied headers; the path has no leading slash, so it resolves
 * beneath the base URL's path.
 */
package network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface SessionApi {

    @POST("v4/session/authenticate")
    suspend fun authenticateSession(
        @HeaderMap headers: Map<String, String>,
        @Body body: Map<String, String>,
    ): Response<Any>
}
