/*
 * Sends an authentication intent to the backend and turns the reply into a
 * PostIntentUseCaseResponse that tells the caller what to do next. startPostIntent resets shared
 * state in PriradorSdkManager and the state manager, builds the request body from the request
 * payload and SDK config, then hands it to executePostIntent. That method branches on whether
 * polling is required, the returned channel, a one-tap payload and whether a headless flow is
 * pending. Along the way it writes the communication mode and auth type into PriradorSdkManager.
 * An invalid-state error code triggers a state refresh and a repeat of the same post.
 */
package app.auth

import android.net.Uri
import app.device.ApiResponse
import app.device.OtpHashUtil
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.model.SdkAuthParams
import com.prirador.v2.android.sdk.model.SessionInfo
import com.prirador.v2.android.sdk.model.AppConfig
import app.secure.AuthRepository
import app.device.Logger
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.network.model.IntentResponse
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import com.prirador.v2.android.sdk.network.model.QuantumLeap
import network.IpPolicy
import org.json.JSONObject

/**
 * UseCase that handles the intent posting
 */
internal class PostIntentUseCase(
    private val userAuthApiRepository: AuthRepository,
    private val useCaseProvider: ServiceState
) {

    /**
     * Maps SDK channel names to the names sent to the backend, e.g. "GOOGLE_SDK" becomes "GMAIL";
     * any other value passes through unchanged.
     */
    private fun mapChannelName(channel: String): String =
        when (channel) {
            "GOOGLE_SDK"  -> "GMAIL"
            "FACEBOOK_SDK" -> "FACEBOOK"
            else -> channel
        }

    /**
     * Builds a result straight from the leap, without the headless channel swap of
     * buildPriradorResponse and without touching the communication mode, so channel and channelRaw
     * both carry the raw backend channel; a missing otpLength becomes -1.
     */
    private fun buildResponseFromLeap(quantumLeap: QuantumLeap): AuthResult {
        val authToken         = quantumLeap.channelAuthToken
        val cMode             = quantumLeap.communicationMode
        val channel           = quantumLeap.channel
        val channelRaw        = quantumLeap.channel
        val otpLength         = quantumLeap.otpLength ?: -1

        return AuthResult.create(authToken, channel, channelRaw, cMode, otpLength)
    }

    /**
     * Clears values written during an earlier attempt, so a new post starts with mode "NA" and an
     * empty auth type.
     */
    private fun resetSessionState() {
        PriradorSdkManager.setCommunicationMode("NA")
        PriradorSdkManager.setAuthType("")
    }

    /**
     * Produces the clientMetaData string: a JSON object with "tid" from the payload when it is not
     * blank, plus every entry of request.params. A param keyed "tid" overwrites the payload value
     * because params are put afterwards. Returns null if building the JSON throws.
     */
    private fun buildExtraParams(json: JSONObject, request: ApiRequest): String? {
        return try {
            val result = JSONObject()
            val tid = json.optString("tid")
            if (tid.isNotBlank()) result.put("tid", json.optString("tid"))
            request.params?.forEach { (k, v) -> result.put(k, v) }
            result.toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Blank payload strings are turned into null before they reach the body. The first nine
     * arguments are positional, so they must keep the constructor's order.
     */
    private fun buildRequestBody(
        json: JSONObject,
        request: ApiRequest,
        tokenAsId: String?,
        extraJson: JSONObject
    ): PostIntentRequestBody {
        val channel      = mapChannelName(json.optString("channel"))
        val country      = json.optString("countryCode").ifBlank { null }
        // A passkey is offered only when the request doesn't skip it, has it enabled and the
        // device supports it; any one false gives false.
        val canUsePasskey= !request.isSkipPasskey && request.isPasskeyEnabled && OtpHashUtil.isPasskeySupported()
        val isBiometric  = PriradorSdkManager.config.isBiometricAvailable()
        val email        = json.optString("email").ifBlank { null }
        val hasWhatsapp  = PriradorSdkManager.config.getAppInfo().optString("hasWhatsapp")
        val extra        = extraJson.toString()
        val identifier   = json.optString("mobile").ifBlank { null }
        val identifierType= json.optString("identifierType")
        // tokenAsId goes into uiIds as a one-element list, while asId below is taken from the
        // SDK's stored token.
        val asIds        = if (!tokenAsId.isNullOrBlank()) listOf(tokenAsId) else null
        val requestId    = json.optString("requestId").ifBlank { null }
        val otpLength    = json.optString("otpLength").ifBlank { null }
        val deliveryChan = json.optString("deliveryChannel").ifBlank { null }
        val expiry       = json.optString("expiry").ifBlank { null }
        val extraParams  = buildExtraParams(json, request)
        val token        = PriradorSdkManager.getToken()


        return PostIntentRequestBody(
            channel,
            email,
            hasWhatsapp,
            identifierType,
            extra,
            identifier,
            country,
            canUsePasskey,
            isBiometric,
            expiry = expiry,
            deliveryMethod = deliveryChan,
            otpLength = otpLength,
            uiIds = asIds,
            requestId = requestId,
            clientMetaData = extraParams,
            asId = token
        )
    }

    /**
     * Reads the nonce and client id from the redirection URL query, accepting either "client_id"
     * or "clientId". A missing value becomes "failed_to_fetch" rather than null, and the scopes
     * are fixed. An empty URL, as passed when the intent is null, has no query, so both fields
     * fall back.
     */
    private fun parseAuthParams(redirectionUrl: String, channel: String): SdkAuthParams {
        val decodedRedirection = Uri.parse(redirectionUrl)
        val nonce              = decodedRedirection.getQueryParameter("nonce") ?: "failed_to_fetch"
        val clientId           = decodedRedirection.getQueryParameter("client_id")
            ?: decodedRedirection.getQueryParameter("clientId")
        val appConfig          = AppConfig.of(channel)

        return SdkAuthParams(
            nonce = nonce,
            clientId = clientId ?: "failed_to_fetch",
            appConfig = appConfig,
            scopes = listOf("email", "public_profile")
        )
    }

    /**
     * Returns a 500 INITIATE error result for a null response and null for the DEVICE channel.
     * Otherwise it records the communication mode, or "NA", as a side effect.
     */
    private fun buildPriradorResponse(intentResponse: IntentResponse?): AuthResult? {
        intentResponse ?: run {
            return AuthResult(
                AuthSource.INITIATE, JSONObject()
                    .put("errorCode", 500)
                    .put("errorMessage", "Got null response from intent."), 500
            )
        }
        if (intentResponse.quantumLeap.channel == "DEVICE") return null

        // In a headless flow the backend channel is mapped back to an SDK name: any channel
        // containing "FACEBOOK" becomes "FACEBOOK_SDK" and every other channel becomes
        // "GOOGLE_SDK", so "GMAIL" yields "GOOGLE_SDK". Outside headless flows the raw channel is
        // kept.
        val surrogateChannel =
            if (PriradorSdkManager.isHeadlessPending())
                if (intentResponse.quantumLeap.channel.contains("FACEBOOK"))
                    "FACEBOOK_SDK"
                else
                    "GOOGLE_SDK"
            else intentResponse.quantumLeap.channel

        //set flag for communication mode...
        PriradorSdkManager.setCommunicationMode(intentResponse.quantumLeap.communicationMode ?: "NA")

        return AuthResult.create(
            authToken = intentResponse.quantumLeap.channelAuthToken,
            channel = surrogateChannel,
            channelRaw = intentResponse.quantumLeap.channel,
            cMode = intentResponse.quantumLeap.communicationMode,
            otpLength = intentResponse.quantumLeap.otpLength?: -1
        )
    }

    /**
     * Suspends on the repository call with the current SDK state and maps each outcome to a
     * response.
     */
    suspend private fun executePostIntent(requestBody: PostIntentRequestBody): PostIntentUseCaseResponse {
        when (val intentDTO = userAuthApiRepository.postIntent(
            PriradorSdkManager.getState(),
            requestBody
        )) {

            is ApiResponse.SuccessResponse -> {
                intentDTO.data?.let { intentResponse ->
                    val timerSettings = intentResponse.quantumLeap.timerSettings
                    val channelAuthToken = intentResponse.quantumLeap.channelAuthToken
                    val tokenAsId =
                        intentResponse.quantumLeap.asId
                    // A missing uid is stored as an empty string in the session info, while the
                    // response's uid field keeps the nullable value.
                    val qUid = intentResponse.quantumLeap.uid ?: ""
                    val tokenAsIdUIdAndTimerSettings =
                        SessionInfo(
                            channelAuthToken,
                            tokenAsId,
                            qUid,
                            timerSettings
                        )
                    val isPollingRequired =
                        intentResponse.quantumLeap.pollingRequired


                    // Set before any branch, so every successful reply with data records the raw
                    // channel as the auth type.
                    PriradorSdkManager.setAuthType(intentResponse.quantumLeap.channel)

                    if (!isPollingRequired) {
                        // A one-tap payload wins over every channel check and returns status 200
                        // with no session info.
                        intentResponse.oneTap?.let { oneTap ->
                            val priradorResponse = AuthResult(
                                AuthSource.ONETAP,
                                oneTap.toJson(),
                                200
                            )
                            return PostIntentUseCaseResponse(
                                priradorResponse = priradorResponse,
                                uid = intentResponse.quantumLeap.uid,
                                isPollingRequired = false
                            )
                        }
                        // For DEVICE this is null, so the passkey path below carries only the
                        // request string in passkeyRequestStr.
                        val priradorResponse = buildPriradorResponse(intentResponse)
                        if (intentResponse.quantumLeap.channel == "DEVICE") {
                            return PostIntentUseCaseResponse(
                                priradorResponse = priradorResponse,
                                tokenAsIdUIdAndTimerSettings = tokenAsIdUIdAndTimerSettings,
                                passkeyRequestStr = intentResponse.quantumLeap.intent,
                                isPollingRequired = false
                            )
                        }
                        // The headless path parses SDK auth params from the intent URL, using the
                        // body's already mapped channel, e.g. "GMAIL" for "GOOGLE_SDK".
                        if (PriradorSdkManager.isHeadlessPending()) {
                            val redirectionUrl = intentResponse.quantumLeap.intent ?: ""
                            return PostIntentUseCaseResponse(
                                priradorResponse = priradorResponse,
                                tokenAsIdUIdAndTimerSettings = tokenAsIdUIdAndTimerSettings,
                                sdkAuthParams = parseAuthParams(
                                    redirectionUrl,
                                    requestBody.channel
                                ),
                                uid = intentResponse.quantumLeap.uid,
                                isPollingRequired = false
                            )
                        }
                        // On the plain non-polling path buildPriradorResponse runs again, setting
                        // the communication mode once more.
                        return PostIntentUseCaseResponse(
                            intent = intentResponse.quantumLeap.intent,
                            priradorResponse = buildPriradorResponse(intentResponse),
                            tokenAsIdUIdAndTimerSettings = tokenAsIdUIdAndTimerSettings,
                            isPollingRequired = false
                        )
                    }

                    // For SILENT_AUTH the mode is forced to "SILENT_AUTH" and no result is built
                    // here; every other channel goes through buildPriradorResponse.
                    val priradorResponse = if (intentResponse.quantumLeap.channel != "SILENT_AUTH")
                        buildPriradorResponse(intentResponse)
                    else {
                        PriradorSdkManager.setCommunicationMode("SILENT_AUTH")
                        null
                    }

                    // Same as the non-polling headless path, except that polling is reported as
                    // required.
                    if (PriradorSdkManager.isHeadlessPending()) {
                        val redirectionUrl = intentResponse.quantumLeap.intent ?: ""
                        return PostIntentUseCaseResponse(
                            priradorResponse = priradorResponse,
                            tokenAsIdUIdAndTimerSettings = tokenAsIdUIdAndTimerSettings,
                            sdkAuthParams = parseAuthParams(
                                redirectionUrl,
                                requestBody.channel
                            ),
                            isPollingRequired = true,
                            uid = intentResponse.quantumLeap.uid
                        )
                    }

                    val intent = intentResponse.quantumLeap.intent ?: ""

                    val resp = when (intentResponse.quantumLeap.channel) {
                        "SILENT_AUTH" -> {
                            // The ipHint is compared case-insensitively: "ipv4" gives IPV4_ONLY
                            // and "IPv6" gives IPV6_ONLY, while any other hint, or none, leaves
                            // policy null.
                            var policy: IpPolicy? = null
                            intentResponse.quantumLeap.ipHint?.run {
                                when (uppercase()) {
                                    "IPV4" -> policy = IpPolicy.IPV4_ONLY
                                    "IPV6" -> policy = IpPolicy.IPV6_ONLY
                                }
                            }
                            // The result is rebuilt from the leap because priradorResponse is null
                            // for SILENT_AUTH; isSNA marks this path.
                            PostIntentUseCaseResponse(
                                intent = intent,
                                priradorResponse = buildResponseFromLeap(intentResponse.quantumLeap),
                                tokenAsIdUIdAndTimerSettings = tokenAsIdUIdAndTimerSettings,
                                isPollingRequired = true,
                                isSNA = true,
                                policy = policy
                            )
                        }

                        "DEVICE" -> {
                            // Even when the backend asked for polling, a DEVICE reply returns with
                            // polling off and the intent as the passkey request.
                            PostIntentUseCaseResponse(
                                priradorResponse = priradorResponse,
                                tokenAsIdUIdAndTimerSettings = tokenAsIdUIdAndTimerSettings,
                                passkeyRequestStr = intent,
                                isPollingRequired = false
                            )
                        }
                        else -> {
                            PostIntentUseCaseResponse(
                                intent = intent,
                                priradorResponse = priradorResponse,
                                tokenAsIdUIdAndTimerSettings = tokenAsIdUIdAndTimerSettings,
                                isPollingRequired = true
                            )
                        }
                    }
                    return resp
                }
                // A successful call without a body yields a 500 INITIATE error.
                return PostIntentUseCaseResponse(
                    intent = null,
                    priradorResponse = AuthResult(
                        AuthSource.INITIATE,
                        JSONObject().also {
                            it.put("errorCode", 500)
                            it.put("errorMessage", "Could not get data from intent")
                        }, 500
                    ),
                    isPollingRequired = false
                )
            }

            is ApiResponse.ErrorResponse -> {
                Logger.logDebugException(Throwable(intentDTO.error.toString()))
                
                // Reads the error code from the nested "response" object; a missing object or
                // error gives null and skips the retry.
                val error = intentDTO.error?.optJSONObject("response")?.optString("errorCode")
                if (error == "7005") {
                    // handle invalid state
                    PriradorSdkManager.sendEvent("native_invalid_state", JSONObject())
                    // The same body is posted again whenever refreshState returns anything but
                    // false, null included, and each later "7005" repeats this.
                    val stateRefreshed = useCaseProvider.merchantConfigManager.refreshState()
                    
                    if (stateRefreshed != false) {
                        return executePostIntent(requestBody)
                    }
                }
                
                // Otherwise the error's response object is passed through. JSONObject.optInt
                // yields 0 for a missing statusCode, so 500 is used only when the error itself is
                // null.
                return PostIntentUseCaseResponse(
                    priradorResponse = AuthResult(
                        AuthSource.INITIATE,
                        intentDTO.error?.optJSONObject("response"),
                        intentDTO.error?.optInt("statusCode") ?: 500
                    ),
                    isPollingRequired = false
                )
            }
        }
    }

    /**
     * Call order matters: the request is registered as a listener, and the state manager and
     * session values are cleared before the body is built. The web-auth fallback flag is set on
     * the body before posting.
     */
    suspend fun startPostIntent(request: ApiRequest, tokenAsId: String?, isWebAuthFallback: Boolean = false): PostIntentUseCaseResponse {
        PriradorSdkManager.config.listeners.add(request)
        useCaseProvider.getStateManager().clear()
        resetSessionState()
        val postIntentRequestBody = buildRequestBody(
            request.payload,
            request,
            tokenAsId,
            PriradorSdkManager.config.buildInfoJson()
        )
        if (isWebAuthFallback) postIntentRequestBody.setWebAuthnFallback(true)
        return executePostIntent(postIntentRequestBody)
    }

}
