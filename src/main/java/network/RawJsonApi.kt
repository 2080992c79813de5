/*
 * Fetches the given URL with a GET and returns the body as an unparsed String.
 */
package network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Url

interface RawJsonApi {
    @GET
    @Headers("Content-Type: application/json")
    suspend fun fetchRaw(@Url url: String): Response<String>
}
