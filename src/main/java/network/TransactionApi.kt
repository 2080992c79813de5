/*
 * Declares the Retrofit calls of a user transaction, each keyed by a state value placed in the URL
 * path, which post request data or poll for status and return typed responses. Every path begins
 * with '/', so Retrofit resolves it from the host root and ignores any path in the base URL that
 * hostOr supplies.
 */
package network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import com.prirador.v2.android.sdk.network.model.IntentResponse
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import com.prirador.v2.android.sdk.network.model.StateApiResponse
import com.prirador.v2.android.sdk.network.model.TransactionStatusResponse

interface TransactionApi {

    @POST("/v3/lp/user/transaction/intent/{state}")
    suspend fun postIntent(
        @Path("state") state: String,
        @Body body: PostIntentRequestBody,
    ): Response<IntentResponse>

    @GET("/v2/state")
    suspend fun getState(@QueryMap queryParams: Map<String, String>): Response<StateApiResponse>

    @POST("/v3/merchant/config/{state}")
    suspend fun getMerchantConfig(
        @Path("state") state: String,
        @Body body: Map<String, String>,
    ): Response<MerchantConfigResponse>

    @GET("/v3/lp/user/transaction/status/{state}")
    suspend fun getTransactionStatus(@Path("state") state: String): Response<TransactionStatusResponse>

    @POST("/v3/lp/user/transaction/code/{state}")
    suspend fun submitCode(
        @Path("state") state: String,
        @Body body: Map<String, String>,
    ): Response<TransactionStatusResponse>

    @POST("/v3/lp/user/transaction/otp/{state}")
    suspend fun submitOtp(
        @Path("state") state: String,
        @Body body: Map<String, String>,
    ): Response<TransactionStatusResponse>

    @GET("/v3/lp/user/transaction/silent-auth-status/{state}")
    suspend fun getSilentAuthStatus(
        @Path("state") state: String,
        @QueryMap queryParams: Map<String, String>,
    ): Response<TransactionStatusResponse>

    companion object {
        // ErrorLoggingInterceptor matches these by substring against the request path, so they
        // must stay in step with the two polling routes above; a successful poll such as GET
        // /v3/lp/user/transaction/status/xyz then goes unreported.
        val statusPaths = arrayOf(
            "/v3/lp/user/transaction/status",
            "/v3/lp/user/transaction/silent-auth-status"
        )
    }
}
