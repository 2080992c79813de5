package app.secure

import android.content.Context
import android.net.Uri
import app.device.ApiResponse
import app.device.Logger
import app.device.ResponseMapper
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import network.ApiClients
import network.IpPolicy
import org.json.JSONObject
import request.RequestProvider
import request.RequestProviderImpl

/**
 * Repository for handling all interactions with the user auth API endpoints.
 *
 * Centralizes DNS resolution and payload handling for consistent API communication.
 *
 * @param context Application context.
 * @param timeoutSeconds Network timeout in seconds.
 * @param isDebug Flag passed to [ApiClients].
 */
internal class AuthRepository(
    private val context: Context,
    timeoutSeconds: Long,
    isDebug: Boolean
) : ResultWrapper() {

    /**
     * One ApiClients per repository, shared by the direct API calls and by the HostResolver behind
     * requestProvider.
     */
    private val apiManager = ApiClients(context, timeoutSeconds, isDebug)

    /** Lazy-initialized request provider used for URI fetching. */
    val requestProvider: RequestProvider by lazy {
        // Built on first access to requestProvider, so callers that never fetch URIs never create
        // it.
        RequestProviderImpl(context, HostResolver(apiManager))
    }

    /**
     * Copies params so the caller's map is left unchanged; SdkManager values overwrite keys of the
     * same name. Key "token" is filled from SdkManager.authId and "asId" from SdkManager.token.
     */
    private fun addDefaultParams(params: Map<String, String>): Map<String, String> {
        val param = mutableMapOf<String, String>()
        param.putAll(params)
        // A null or blank uid is left out, while authId and token are left out only when empty, so
        // whitespace-only values are still sent.
        if (!SdkManager.getUid().isNullOrBlank()) {
            param["uid"] = SdkManager.getUid()!!
        }
        if (SdkManager.getAuthId().isNotEmpty()) {
            param["token"] = SdkManager.getAuthId()
        }
        if (SdkManager.getToken().isNotEmpty()) {
            param["asId"] = SdkManager.getToken()
        }
        return param
    }

    /**
     * Requests the merchant configuration.
     *
     * @param token The auth token.
     * @param params Additional query parameters.
     * @return Result of the API call.
     */
    suspend fun getMerchantConfig(token: String, params: Map<String, String>) = callForResult {
        val response = apiManager.userAuthApi.getMerchantConfig(token, params)
        ResponseMapper.toApiResponse(response)
    }

    /**
     * Requests the silent auth status.
     *
     * @param params Request parameters.
     * @param token The auth token.
     * @return Result of the API call.
     */
    suspend fun getSilentAuthStatus(
        params: Map<String, String>,
        token: String
    ) = callForResult {
        // This method takes params before token, but the API call takes token first.
        val response = apiManager.userAuthApi.getSilentAuthStatus(token, params)
        ResponseMapper.toApiResponse(response)
    }

    /**
     * Fetches state information from the UserAuth service.
     *
     * @param params Contextual query parameters.
     * @return Result of the API call.
     */
    suspend fun getState(params: Map<String, String>) = callForResult {
        val response = apiManager.userAuthApi.getState(params)
        ResponseMapper.toApiResponse(response)
    }

    /**
     * Checks the current status of a transaction.
     *
     * @param token The auth token.
     * @return Result of the API call.
     */
    suspend fun getTransactionStatus(token: String) = callForResult {
        val response = apiManager.userAuthApi.getTransactionStatus(token)
        ResponseMapper.toApiResponse(response)
    }

    /**
     * Fetches a raw resource from the given URI with applied IP policy.
     *
     * Includes error handling and logging.
     *
     * @param uri Target URI to fetch.
     * @param policy IP policy to control DNS resolution.
     * @return [ApiResponse] containing the raw result or fallback error.
     */
    suspend fun fetchUri(uri: String, policy: IpPolicy): ApiResponse<String> {
        // Any Exception thrown by fetch becomes an ErrorResponse with cause "sdk_error", so
        // callers always get an ApiResponse back.
        return try {
            requestProvider.fetch(Uri.parse(uri), policy)
        } catch (exception: Exception) {
            Logger.logError(exception)
            ApiResponse.ErrorResponse(
                JSONObject().apply {
                    put("cause", "sdk_error")
                    // A null exception message is replaced with fixed text, so "brief" is always
                    // present.
                    put("brief", exception.message ?: "Unknown Exception triggered.")
                }
            )
        }
    }

    /**
     * Performs an intent request to the UserAuth service.
     *
     * @param token The auth token.
     * @param body HTTP body payload.
     * @return Result of the API call.
     */
    suspend fun postIntent(token: String, body: PostIntentRequestBody) = callForResult {
        val response = apiManager.userAuthApi.postIntent(token, body)
        ResponseMapper.toApiResponse(response)
    }

    /**
     * Sets query parameters for network requests.
     */
    fun setQueryParams(queryParams: Map<String, String>) {
        // The values are kept in QueryParamsStore rather than in this repository.
        QueryParamsStore.save(queryParams)
    }

    /**
     * Submits an OTP value with default payload parameters.
     *
     * @param params Additional request parameters.
     * @param token Session authorization token.
     * @return Result of the OTP submission.
     */
    suspend fun submitOtp(params: Map<String, String>, token: String) = callForResult {
        // Default parameters are read from SdkManager at call time, so each submission sends the
        // current uid, authId and token.
        val response = apiManager.userAuthApi.submitOtp(token, addDefaultParams(params))
        ResponseMapper.toApiResponse(response)
    }

    /**
     * Submits a code with default payload parameters.
     *
     * @param params Codes parameters.
     * @param token Session authorization token.
     * @return Result of the code submission.
     */
    suspend fun submitCode(params: Map<String, String>, token: String) = callForResult {
        val response = apiManager.userAuthApi.submitCode(token, addDefaultParams(params))
        ResponseMapper.toApiResponse(response)
    }
}
