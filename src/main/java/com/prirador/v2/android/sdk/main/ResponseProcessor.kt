/*
 * Routes one response from posting an intent to the service. Terminal error codes end the work at
 * once; otherwise each field that is present starts its own job on the service, such as session
 * info, fallback, passkey verification, the polling timer, SNA polling, or opening the returned
 * intent. The onToken and onSessionInfo callbacks are passed on to whichever of these jobs needs
 * them.
 */
package com.prirador.v2.android.sdk.main

import android.net.Uri
import app.auth.PostIntentUseCaseResponse
import app.device.Logger
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthErrorCodes
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.model.SessionInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each field present in result starts its own child job, and all of them are joined before
 * returning. A failure here cancels the jobs already started and reports one error result; a
 * failed child job is reported by the exception handler of the scope it was launched in.
 */
internal suspend fun CoroutineScope.processResponse(
    impl: PriradorServiceImpl,
    result: PostIntentUseCaseResponse,
    request: ApiRequest,
    onSessionInfo: ResultCallback<SessionInfo>,
    onToken: ResultCallback<String>
) {
    // Holds every launched or async job, so the catch block can cancel them and joinAll can wait
    // for them.
    val tasks = mutableListOf<Job>()
    try {
        result.priradorResponse?.let {
            impl.invokeResponse(it)
            val errorCode = it.json?.optString("errorCode")
            // The raw response has already been delivered; a matching code then sends a second,
            // AUTH_TERMINATED result.
            if (errorCode in AuthErrorCodes.codes()) {
                // The body is parsed again from its string, so this result gets its own
                // JSONObject.
                val response = AuthResult(
                    source = AuthSource.AUTH_TERMINATED,
                    response = it.json?.toString()?.let { json -> JSONObject(json) },
                    statusCode = it.statusCode
                )
                impl.trackEvent("native_sna_init_terminal_response")
                impl.invokeResponse(response)
                // Returns from processResponse before any job has started, so nothing else in the
                // response is handled.
                return
            }
        }

        result.tokenAsIdUIdAndTimerSettings?.let {
            tasks += launch {
                impl.deliverSessionInfo(it, onSessionInfo, onToken)
            }
        }

        if (result.sdkAuthParams != null) {
            tasks += launch {
                impl.handleFallback(result, onToken)
            }
        }

        if (result.passkeyRequestStr != null) {
            tasks += launch {
                verifySession(impl, result, request, onToken, onSessionInfo)
            }
        }

        // SNA responses are not timed here; they are polled in the branch below.
        if (result.isPollingRequired && !result.isSNA) {
            tasks += launch {
                impl.startTimer(result)
            }
        }

        if (result.isSNA && !result.intent.isNullOrBlank()) {
            // Set before the poll job starts.
            impl.snaAuthSource = impl.authType
            tasks += launch {
                impl.pollResult(result, onSessionInfo)
            }
        }

        // An intent that is blank, equal to "ok" in any letter case, or part of an SNA flow is
        // never opened.
        result.intent?.let { intent ->
            if (intent.isBlank() || intent.lowercase() == "ok" || result.isSNA) {
                return@let
            }
            val uri = Uri.parse(intent)
            if (uri.scheme == "https") {
                tasks += launch(Dispatchers.IO) {
                    impl.onDeeplinkReceived(uri)
                }
            } else {
                val truecallerNonce = uri.takeIf {
                    it.scheme == "truecallersdk" && it.host == "truesdk"
                }?.getQueryParameter("state")
                if (truecallerNonce != null) {
                    Logger.logDebug("launching native truecaller")
                    // Unlike the other branches, this one is awaited inline, so processResponse
                    // suspends here until the code is fetched.
                    val truecallerResult = async {
                        impl.trueCallerBridge.fetchVerificationCode(truecallerNonce)
                    }
                    tasks += truecallerResult

                    // An exception from await reaches the catch block, which cancels every job
                    // started so far.
                    val (error, params) = truecallerResult.await()
                    Logger.logDebug("received result from of native truecaller")
                    val authResult =  if (error != null) {
                        Logger.logDebugException(error)
                        impl.trueCallerBridge.handleException(error)
                    } else {
                        Logger.logDebug("processing verify code native truecaller")
                        impl.trueCallerBridge.exchangeAuthCodeDirect(params!!, onToken)
                    }

                    tasks += launch(Dispatchers.IO) {
                        impl.deliverResult(authResult)
                    }

                } else {
                    tasks += launch(Dispatchers.IO) {
                        impl.openUri(uri, intent)
                    }
                }
            }
        }

        tasks.joinAll()

    } catch (e: Exception) {
        tasks.forEach { it.cancel() }
        // Cancellation is not turned into an error result; any other exception becomes a 500
        // response.
        if (e !is CancellationException) {
            impl.invokeResponse(AuthResult.errorWithCode(500, "500", e.message ?: "Something Went Wrong"))
        }
    }
}

internal typealias ResultCallback<T> = (T) -> Unit

/**
 * Signs in with the passkey the server asked for; when that fails, the attempt resumes through
 * its status or a new intent.
 */
internal suspend fun verifySession(
    impl: PriradorServiceImpl,
    result: PostIntentUseCaseResponse,
    request: ApiRequest,
    onToken: ResultCallback<String>,
    onSessionInfo: ResultCallback<SessionInfo>
) {
    // A failed verification becomes null. On success, the optional token in second goes to onToken
    // before the result in first is delivered.
    val verified = impl.verify(result.passkeyRequestStr!!).getOrNull()
    if (verified != null) {
        verified.second?.let(onToken)
        impl.invokeResponse(verified.first)
        return
    }
    // When verification fails, the attempt continues through resumeSession with the same request
    // and callbacks.
    impl.resumeSession(result, request, onToken, onSessionInfo)
}
