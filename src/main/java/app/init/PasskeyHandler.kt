/*
 * Runs passkey registration or sign-in through the androidx Credential Manager and sends a
 * successful response JSON to authUseCase.verifyWebauthn. authenticate is the entry point: it
 * parses the request, calls register or signIn, and turns an ErrorResponse into a failed Result
 * carrying an ApiError. register and signIn never return a raw credential exception; they log it
 * and wrap it in an ApiResponse.ErrorResponse whose JSON comes from buildError. A response of an
 * unexpected type also becomes an error with its class name in the message.
 */
package app.init

import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import android.content.Context
import android.os.Build
import app.auth.ServiceState
import app.device.ApiError
import app.device.ApiResponse
import app.device.Logger
import com.prirador.v2.android.sdk.model.AuthResult
import org.json.JSONObject

internal class PasskeyHandler(private val context: Context, useCaseProvider: ServiceState) {
    private val useCases = useCaseProvider

    /**
     * The manager is created on the first register call and reused by later ones.
     */
    private val credentialManagerLazy: Lazy<CredentialManager> = lazy { createCredentialManager() }

    private fun createCredentialManager(): CredentialManager = CredentialManager.create(context)

    private fun credentialManager(): CredentialManager = credentialManagerLazy.value

    // Maps a credential error type to the code put into the error JSON
    private fun errorCodeFor(errorType: String): String =
        when (errorType) {
            "TYPE_NO_CREATE_OPTIONS" -> "9006"
            "TYPE_CONSTRAINT_ERROR" -> "9009"
            "TYPE_INTERRUPTED" -> "9002"
            "TYPE_UNKNOWN" -> "9004"
            "TYPE_NOT_ALLOWED_ERROR" -> "9007"
            "TYPE_USER_CANCELED" -> "9005"
            "TYPE_NO_CREDENTIAL" -> "9003"
            "TYPE_TIMEOUT_ERROR" -> "9008"
            else -> 500.toString()
        }

    /**
     * Only a CreatePublicKeyCredentialResponse yields success; any other response type is reported
     * by its class name.
     */
    private fun toAuthResult(response: Any): ApiResponse<String> {
        if (response is CreatePublicKeyCredentialResponse) {
            return ApiResponse.SuccessResponse(response.registrationResponseJson)
        }
        return ApiResponse.ErrorResponse(buildError("unexpected_result_type", "Unexpected result type: ${response.javaClass.name}"))
    }

    private fun toSignInResult(response: GetCredentialResponse): ApiResponse<String> {
        // A password credential, which the sign-in request also allows, falls into the error
        // branch.
        return when (val credential = response.credential) {
            is PublicKeyCredential -> {
                ApiResponse.SuccessResponse(credential.authenticationResponseJson)
            }
            else -> {
                ApiResponse.ErrorResponse(
                    buildError(
                        "unexpected_result_type",
                        "Unexpected credential type: ${credential.javaClass.simpleName}",
                    ),
                )
            }
        }
    }

    private fun buildError(
        errorType: String,
        detail: String,
    ): JSONObject {
        val errorJson = JSONObject()

        try {
            // Only the text before the first dot is looked up, so "A.B" is matched as "A".
            // "UNSUPPORTED_ANDROID_VERSION" has no entry and gets "500".
            errorJson.put("errorCode", errorCodeFor(errorType.substringBefore(".")))
            // The message has the form "<prefix>:<detail>", using the same dot-trimmed prefix.
            errorJson.put("errorMessage", "${errorType.substringBefore(".")}:$detail")
        } catch (e: Exception) {
        }

        return errorJson
    }

    suspend fun authenticate(json: String): Result<Pair<AuthResult, String?>> {
        // A malformed request makes this constructor throw JSONException, which is not caught here
        // and reaches the caller.
        val jsonObject = JSONObject(json)
        val response =
            when {
                // optBoolean returns false when the key is absent, so sign-in is the default;
                // optString gives "" for a missing data field.
                jsonObject.optBoolean("isRegistration") -> {
                    val data = jsonObject.optString("data")
                    register(data)
                }
                else -> {
                    val data = jsonObject.optString("data")
                    signIn(data)
                }
            }

        return when (response) {
            is ApiResponse.SuccessResponse<*> -> {
                // The cast holds because register and signIn only wrap Strings on success.
                val data = response.data as String
                useCases.authUseCase.verifyWebauthn(data)
            }
            is ApiResponse.ErrorResponse -> {
                // errorCode is always 500 here; the mapped code stays inside errorData. optString
                // returns "" rather than null, so the fallback text is used only when error itself
                // is null.
                Result.failure(
                    ApiError(
                        response.error?.optString("errorMessage")
                            ?: "error: something went wrong with credential manager",
                        errorCode = 500,
                        errorData = response.error,
                    ),
                )
            }
        }
    }

    suspend fun register(json: String): ApiResponse<String> {
        // Passkeys require API 28 (P) or later; older devices get an error without contacting the
        // manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return ApiResponse.ErrorResponse(buildError("UNSUPPORTED_ANDROID_VERSION", "Passkeys are not supported on Android version ${Build.VERSION.SDK_INT}."))
        }

        val createPublicKeyCredentialRequest = CreatePublicKeyCredentialRequest(json)

        return try {
            // Only CreateCredentialException is caught; other exceptions from the manager
            // propagate to the caller.
            val response = credentialManager().createCredential(context, createPublicKeyCredentialRequest)
            toAuthResult(response)
        } catch (e: CreateCredentialException) {
            Logger.logWithThrowable("passkey registration error", e)
            ApiResponse.ErrorResponse(buildError(e.type, e.message ?: "Authorization attempt failed."))
        }
    }

    suspend fun signIn(json: String): ApiResponse<String> {
        val credentialManager = CredentialManager.create(context)

        // The request offers both a password option and a public-key option built from the
        // caller's JSON.
        val getRequest =
            GetCredentialRequest(
                listOf(
                    GetPasswordOption(),
                    GetPublicKeyCredentialOption(json),
                ),
            )

        return try {
            val response = credentialManager.getCredential(context, getRequest)
            toSignInResult(response)
        } catch (e: GetCredentialException) {
            Logger.logWithThrowable("passkey sign-in error", e)
            ApiResponse.ErrorResponse(buildError(e.type, e.message ?: "Authorization attempt failed."))
        }
    }
}
