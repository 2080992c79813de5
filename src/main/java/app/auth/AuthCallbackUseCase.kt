/*
 * Sends OTP query parameters to the repository on the SDK's shared coroutine scope and passes the
 * outcome to a callback as an AuthResult. An error response becomes AuthResult.fromError, using
 * the status code and body read from the error JSON. A success response first marks the auth state
 * as successful through the ServiceState use case, then reports a ONETAP result with status 200.
 */
package app.auth

import app.device.ApiResponse
import app.secure.AuthRepository
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.main.PriradorServiceImpl
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource

internal class AuthCallbackUseCase(
    private val repository: AuthRepository,
    private val useCaseProvider: ServiceState
) {

    /**
     * Returns right after launching the coroutine, so the caller only gets the result later,
     * through onComplete.
     */
    fun startAuth(queryParams: Map<String, String>,  onComplete: (AuthResult) -> Unit){
        val scope = PriradorServiceImpl.scope
        scope.launch{
            val response=repository.submitOtp(
                params = queryParams,
                token =  PriradorSdkManager.getState()
            )
            if (response is ApiResponse.ErrorResponse){
               // If the error JSON is null, the result uses 500 and an empty body. If the JSON
               // exists but has no statusCode key, optInt gives 0 instead, because the 500
               // fallback is never reached.
               return@launch onComplete(AuthResult.fromError(
                    statusCode = response.error?.optInt("statusCode")?:500,
                    response = response.error?.optJSONObject("response")?: JSONObject(),
                    authType = PriradorSdkManager.getAuthType()
                ))

            }
            if (response is ApiResponse.SuccessResponse) {
                // The auth state is updated before the callback runs, so onComplete already sees
                // the new state.
                useCaseProvider.getAuthStateUseCase().onAuthSuccess()
                return@launch onComplete(
                    AuthResult(
                        source = AuthSource.ONETAP,
                        response = response.data?.oneTap?.toJson(),
                        statusCode = 200
                    )
                )
            }
            // This runs when the response is neither an error nor a success; the exception ends
            // the coroutine and onComplete is never called.
            throw NoWhenBranchMatchedException()
        }
    }
}
