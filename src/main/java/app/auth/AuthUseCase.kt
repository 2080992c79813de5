/*
 * Turns repository replies for code submission, WebAuthn verification and transaction polling into
 * AuthResult values. Each reply is paired with the user uid when one is present. Every success
 * path calls onAuthSuccess on the ServiceState's auth-state use case before returning. Failures
 * are reported in different ways: fetchAuthResult returns an error AuthResult, while
 * verifyWebauthn and checkStatus return Result.failure.
 */
package app.auth

import app.device.ApiError
import app.device.ApiResponse
import app.secure.AuthRepository
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import org.json.JSONObject
import java.util.HashMap

internal class AuthUseCase(
    private val repository: AuthRepository,
    private val useCaseProvider: ServiceState
) {
    /**
     * The second element of the pair is the user uid taken from authDetail. It is always null on
     * the error path, and on success it is null whenever part of that chain is missing.
     */
    suspend fun fetchAuthResult(queryParams:  Map<String, String>) : Pair<AuthResult, String?>{
        val response = repository.submitCode(queryParams, PriradorSdkManager.getState())

        if (response is ApiResponse.ErrorResponse) {
            // The status and body rules match those in AuthCallbackUseCase: a null error gives
            // 500, and an error without a statusCode key gives 0.
            return AuthResult.fromError(
                statusCode=response.error?.optInt("statusCode")?:500,
                response=response.error?.optJSONObject("response")?: JSONObject(),
                authType = PriradorSdkManager.getAuthType()
            ) to null

        }
        if (response is ApiResponse.SuccessResponse) {
            useCaseProvider.getAuthStateUseCase().onAuthSuccess()
            return AuthResult(
                source=AuthSource.ONETAP,
                response= response.data?.oneTap?.toJson(),
                statusCode=200) to response.data?.authDetail?.user?.uid
        }

        throw NoWhenBranchMatchedException()
    }
    /**
     * Builds its own payload in place of caller-supplied parameters and sends it to the same
     * submitCode endpoint as fetchAuthResult. The hasWhatsapp flag comes from the SDK's app info,
     * and the channel is fixed to DEVICE.
     */
    suspend fun verifyWebauthn(webauthnData: String):Result<Pair<AuthResult, String?>>{
        var payload = HashMap<String, String>()
        payload["hasWhatsapp"] =  PriradorSdkManager.config.getAppInfo().getString("hasWhatsapp")
        payload["webauthnData"] = webauthnData
        payload["channel"] = "DEVICE"
        val response= repository.submitCode(payload, PriradorSdkManager.getState())

        if(response is ApiResponse.ErrorResponse){
            val statusCode = response.error?.optInt("statusCode")?:500
            val errorBodyJson = response.error?.optJSONObject("response")?: JSONObject()
            // The server's status code and error body are wrapped in an ApiError, so callers read
            // them from the failure's exception rather than from an AuthResult.
            return Result.failure(
                ApiError(
                    message = "error: failed to verify webauthn data with server",
                    errorCode=statusCode,
                    errorData = errorBodyJson
                )
            )
        }
        if(response is ApiResponse.SuccessResponse){
            useCaseProvider.getAuthStateUseCase().onAuthSuccess()
            return Result.success(AuthResult(
                source=AuthSource.ONETAP,
                response= response.data?.oneTap?.toJson(),
                statusCode = 200)  to  response.data?.authDetail?.user?.uid)
        }
        throw NoWhenBranchMatchedException()
    }

    /**
     * The attempt's transaction status; a failure unless the login has completed.
     */
    suspend fun checkStatus(state: String): Result<Pair<AuthResult, String?>> {
        val response = repository.getTransactionStatus(state)
        val data = (response as? ApiResponse.SuccessResponse)?.data
        // Both an error response and a success that has no oneTap data end up here. No auth-state
        // update happens in either case, so callers can keep polling.
        val oneTap = data?.oneTap ?: return Result.failure(Exception("transaction not completed"))
        useCaseProvider.getAuthStateUseCase().onAuthSuccess()
        return Result.success(AuthResult(AuthSource.ONETAP, oneTap.toJson(), 200) to data.authDetail.user.uid)
    }
}
