package com.prirador.v2.android.sdk.main

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.model.AuthErrorCodes
import com.prirador.v2.android.sdk.model.SessionInfo
import org.json.JSONObject
import usecase.SessionPostIntentUseCaseResponse

internal class PriradorServiceImpl : PriradorService {

    private suspend fun deliverSessionInfo(
        sessionInfo: SessionInfo,
        onSessionInfo: (SessionInfo) -> Unit,
        onToken: (String) -> Unit,
    ) {
        withContext(Dispatchers.Main) {
            // The token, when present, reaches its callback before the full session info does.
            sessionInfo.token?.let(onToken)
            onSessionInfo(sessionInfo)
        }
    }

    private suspend fun handleFallback(
        response: SessionPostIntentUseCaseResponse,
        onToken: (String) -> Unit,
    ) {
        withContext(Dispatchers.Main) {
            handleFallbackFlow(response.fallbackFlow, onToken)
        }
    }

    private suspend fun resumeSession(
        lastResponse: SessionPostIntentUseCaseResponse,
        request: ApiRequest,
        onToken: (String) -> Unit,
        onSessionInfo: (SessionInfo) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val statusResult = statusRepository.checkStatus(lastResponse.requestId)
            if (statusResult.isSuccess) {
                val pair = statusResult.getOrNull()!!
                val token = pair.second
                if (token != null) {
                    onToken(token)
                }
                pair.first.handleResponse()
                return@withContext
            }
            if (!statusResult.isFailure) return@withContext

            // the status could not be fetched, so the post intent call is made again in fetch mode
            val response = if (request.phone == null) {
                getPostIntentUseCaseOf().startPostIntent(request, PriradorSdkManager.getUid(), true)
            } else {
                // Fetch mode is set on the phone request itself, and its own session uid is used
                // instead of the SDK-wide uid.
                request.phone!!.isFetch = true
                getPostIntentUseCaseOf().startPostIntent(request, request.phone!!.session.uid, true)
            }

            // Auto-read is registered on the main thread before the new response is handled.
            withContext(Dispatchers.Main) {
                registerAutoRead(getActivity().applicationContext)
            }

            handlePostIntentResponse(response, request, onToken, onSessionInfo)
        }
    }

    private suspend fun startTimer(response: SessionPostIntentUseCaseResponse) {
        withContext(Dispatchers.Main) {
            timerManager.start(response.sessionInfo?.timerSettings)
        }
    }

    private suspend fun pollResult(
        response: SessionPostIntentUseCaseResponse,
        onSessionInfo: (SessionInfo) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            // Without timer settings there is nothing to poll against, so polling is skipped.
            val timerSettings = response.sessionInfo?.timerSettings ?: return@withContext
            val pollResponse = poller.poll(response.token, timerSettings, response.requestInfo)

            if (pollResponse.results != null) {
                for (result in pollResponse.results!!) {
                    result.handleResponse()
                    // A ONETAP result ends polling at once, so its error code is not checked and
                    // the session info and timer are left as they are.
                    if (result.source == AuthSource.ONETAP) return@withContext

                    val errorCode = result.response?.optString("errorCode")
                    // a terminal error code ends the flow
                    if (errorCode in ErrorCodes.terminalCodes()) {
                        sendEvent("native_sna_auth_terminal_response")
                        finishWithCode(-1)
                        return@withContext
                    }
                }
            }

            // Only reached when no result ended the flow; the timer restarts with the settings
            // from this poll.
            pollResponse.sessionInfo?.let(onSessionInfo)
            timerManager.start(pollResponse.sessionInfo?.timerSettings)
        }
    }

    private suspend fun onDeeplinkReceived(uri: Uri) {
        withContext(Dispatchers.Main) {
            val infoMap = JSONObject()
            infoMap.put("channel", "${uri.scheme}://${uri.host}")
            logEvent("native_deeplink_headless_sdk", infoMap)
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(getActivity(), uri)
        }
    }

    private suspend fun deliverResult(result: AuthResult) {
        withContext(Dispatchers.Main) {
            result.handleResponse()
        }
    }

    private suspend fun openUri(uri: Uri, defaultMessage: String) {
        withContext(Dispatchers.Main) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The view intent is started in a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                getActivity().startActivity(intent)
            } catch (e: Exception) {
                // Cancellation is not reported as an error response.
                if (e !is CancellationException) {
                    (e.message ?: defaultMessage)
                        .toErrorOf()
                        .handleResponse()
                }
            }
        }
    }

    private suspend fun verify(code: String) = withContext(Dispatchers.IO) {
        otpVerifier.verify(code)
    }

}
