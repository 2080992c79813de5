package com.prirador.v2.android.sdk.main

import android.net.Uri
import app.auth.PostIntentUseCaseResponse
import app.device.Logger
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthErrorCodes
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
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
 * returning. A failure anywhere cancels the jobs already started and reports one error result.
 */
internal suspend fun CoroutineScope.processResponse(
    impl: PriradorServiceImpl,
    result: PostIntentUseCaseResponse,
    request: ApiRequest,
    successCallback: ResultCallback<Any?>,
    failureCallback: ResultCallback<Any?>
) {
    val tasks = mutableListOf<Job>()
    try {
        result.priradorResponse?.let {
            impl.handleResponse(it)
            val errorCode = it.json?.optString("errorCode")
            // A terminal error code ends processing here. The raw response has already been
            // handled, and an AUTH_TERMINATED result follows. No jobs have been launched yet, so
            // there is nothing to cancel.
            if (errorCode in AuthErrorCodes.codes()) {
                val response = AuthResult(
                    source = AuthSource.AUTH_TERMINATED,
                    json = it.json?.toString()?.let { json -> JSONObject(json) },
                    statusCode = it.statusCode
                )
                impl.trackEvent("native_sna_init_terminal_response")
                impl.handleResponse(response)
                return
            }
        }

        result.tokenAsIdUIdAndTimerSettings?.let {
            tasks += launch {
                handleTokenCallback(it, successCallback, failureCallback)
            }
        }

        if (result.sdkAuthParams != null) {
            tasks += launch {
                startSession(impl, result, failureCallback)
            }
        }

        if (result.passkeyRequestStr != null) {
            tasks += launch {
                verifySession(impl, result, request, failureCallback, successCallback)
            }
        }

        if (result.isPollingRequired && !result.isSNA) {
            tasks += launch {
                handleTimerSettings(impl, result)
            }
        }

        if (result.isSNA && !result.intent.isNullOrBlank()) {
            // Records the current auth source before the callback job starts, so it holds the
            // source as of this response.
            impl.snaAuthSource = impl.currentAuthSource
            tasks += launch {
                handleResponseCallback(impl, result, successCallback)
            }
        }

        result.intent?.let { intent ->
            if (intent.isBlank() || intent.lowercase() == "ok" || result.isSNA) {
                // Blank intents and "ok" (in any case) carry no URI, and SNA intents are handled
                // by the SNA branch above.
                return@let
            }
            val uri = Uri.parse(intent)
            if (uri.scheme == "https") {
                tasks += launch(Dispatchers.IO) {
                    handleDeepLink(uri, impl)
                }
            } else {
                val truecallerNonce = uri.takeIf {
                    it.scheme == "truecallersdk" && it.host == "truesdk"
                }?.getQueryParameter("state")
                if (truecallerNonce != null) {
                    Logger.logDebug("launching native truecaller")
                    val truecallerResult = async {
                        handleNativeTruecaller(impl, truecallerNonce)
                    }
                    tasks += truecallerResult

                    // Suspends until Truecaller finishes, because the result to emit depends on
                    // its outcome.
                    val (error, params) = truecallerResult.await()
                    Logger.logDebug("received result from of native truecaller")
                    val authResult =  if (error != null) {
                        Logger.logDebugException(error)
                        impl.truecallerManager.handleException(error)
                    } else {
                        Logger.logDebug("processing verify code native truecaller")
                        // Relies on params being non-null whenever error is null.
                        impl.truecallerManager.exchangeAuthCodeDirect(params!!, failureCallback)
                    }

                    tasks += launch(Dispatchers.IO) {
                        impl.emitResult(authResult)
                    }

                } else {
                    tasks += launch(Dispatchers.IO) {
                        openUri(uri, impl, intent)
                    }
                }
            }
        }

        // Returns only after every child job has finished.
        tasks.joinAll()

    } catch (e: Exception) {
        tasks.forEach { it.cancel() }
        // Cancellation is swallowed without reporting an error result.
        if (e !is CancellationException) {
            impl.handleResponse(impl.errorResult(e.message ?: "Something Went Wrong"))
        }
    }
}
