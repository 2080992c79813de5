/*
 * Settles a silent authentication attempt by racing a URI fetch through the repository against a
 * loop that polls the silent-auth status, and turns the outcome into a SNAUseCaseResponse holding
 * optional SessionInfo and one or two AuthResult values. authenticate starts both jobs in one
 * coroutine scope and uses select to react to whichever finishes first. A SUCCESS or FAILED status
 * seen while polling is returned directly. An SNA error or a polling timeout is sent back through
 * handleSilentAuthResult as lapseMeta for one final status request. On FAILED, both status paths
 * also store the auth type and communication mode in PriradorSdkManager.
 */
package app.auth

import app.device.ApiResponse
import app.device.Logger
import app.secure.EventTracker
import app.secure.AuthRepository
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.network.model.TimerSettings
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.model.SessionInfo
import network.IpPolicy
import org.json.JSONObject

/**
 * The class has no fields of its own besides the repository, so each authenticate call works only
 * through that repository and the global PriradorSdkManager state.
 */
internal class SilentAuthHandler(private val repository: AuthRepository) {


    /**
     * Makes one final status request that carries the given JSON, then maps the reply. A transport
     * error, or any status other than SUCCESS or FAILED, gives a null session with a single
     * silentAuthFailed result. SUCCESS gives one result. FAILED gives two results and a session
     * that may carry timer settings.
     */
    private suspend fun handleSilentAuthResult(json: JSONObject): SNAUseCaseResponse {

        val lapseMeta = json.toString()
        // The whole payload travels as one string under lapseMeta, for example the serialized
        // timeout payload after polling gives up, while the poller sends an empty map instead.
        val params = mapOf("lapseMeta" to lapseMeta)
        val silentAuthResponse = repository.getSilentAuthStatus(
            params,
            PriradorSdkManager.getState()
        )
        when (silentAuthResponse) {
            is ApiResponse.ErrorResponse -> {
                return SNAUseCaseResponse(null, arrayOf(AuthResult.silentAuthFailed()))
            }

            is ApiResponse.SuccessResponse -> {

                // The comparison is false when data, authDetail or status is null, so a missing
                // body falls through to the generic failure at the end of this branch.
                val isSilentAuthSuccessful = silentAuthResponse.data?.authDetail?.status == "SUCCESS"
                if (!isSilentAuthSuccessful) {
                    // A true result here proves data is non-null, which lets the code below read
                    // data without safe calls.
                    val isSilentAuthFailed = silentAuthResponse.data?.authDetail?.status == "FAILED"

                    if (isSilentAuthFailed) {
                        // The auth type must be stored before the result is built, because channel
                        // and fallback below read it back through getAuthType; a null channel is
                        // stored as an empty string.
                        PriradorSdkManager.setAuthType(
                            silentAuthResponse.data.quantumLeap?.channel ?: ""
                        ) // set the auth type

                        PriradorSdkManager.setCommunicationMode(
                            silentAuthResponse.data.quantumLeap?.communicationMode ?: ""
                        ) // set the communication mode
                        // Timer settings are passed on only when pollingRequired is true;
                        // otherwise the session carries null.
                        val timerSettings = if (silentAuthResponse.data.quantumLeap?.pollingRequired == true) {
                            silentAuthResponse.data.quantumLeap?.timerSettings
                        } else {
                            null
                        }
                        val authResponse = AuthResult.errorResult(
                            400,
                            JSONObject().apply {
                                put("errorCode", "400")
                                put("errorMessage", "Silent Authentication failed.")
                            },
                            "SILENT_AUTH",
                        )

                        // With no quantumLeap block there is no channel token to continue with, so
                        // a coded error takes the place of the channel update result.
                        val updateAttemptThroughChannelResponse = if (silentAuthResponse.data.quantumLeap == null) {
                            AuthResult.errorWithCode(
                                400,
                                "7161",
                                "Silent Authentication failed.",
                            )
                        } else {

                            // channel and fallback both receive the value just stored by
                            // setAuthType, and a missing otpLength becomes -1.
                            AuthResult.updateAttemptThroughChannel(
                                channelAuthToken = silentAuthResponse.data.quantumLeap.channelAuthToken,
                                channel = PriradorSdkManager.getAuthType(),
                                fallback = PriradorSdkManager.getAuthType(),
                                commMedium = silentAuthResponse.data.quantumLeap.communicationMode,
                                otpLength = silentAuthResponse.data.quantumLeap.otpLength?: -1
                            )
                        }
                        // The array always holds two entries here: the generic SILENT_AUTH failure
                        // first, then either the channel update or the coded error.
                        return SNAUseCaseResponse(
                            SessionInfo(
                                channelAuthToken = silentAuthResponse.data?.quantumLeap?.channelAuthToken ?: "",
                                asId = silentAuthResponse.data?.quantumLeap?.asId ?: "",
                                uid = silentAuthResponse.data?.quantumLeap?.uid ?: "",
                                timerSettings = timerSettings
                            ),
                            arrayOf(
                                authResponse,
                                updateAttemptThroughChannelResponse
                            )
                        )
                    }

                    // Reached for any status that is neither SUCCESS nor FAILED.
                    return SNAUseCaseResponse(null, arrayOf(AuthResult.silentAuthFailed()))
                } else {
                    // SUCCESS without a oneTap payload is still reported as a 400 SILENT_AUTH
                    // error, although the session fields are filled from quantumLeap when it is
                    // present.
                    val response = if (silentAuthResponse.data?.oneTap != null) {
                        AuthResult(AuthSource.ONETAP, silentAuthResponse.data?.oneTap?.toJson(), 200)
                    } else {
                        AuthResult.errorResult(
                            400,
                            JSONObject().apply {
                                put("errorCode", "400")
                                put("errorMessage", "Silent Authentication failed.")
                            },
                            "SILENT_AUTH",
                        )
                    }
                    // Timer settings are null on this path, and missing quantumLeap fields become
                    // empty strings.
                    return SNAUseCaseResponse(
                        SessionInfo(
                            channelAuthToken = silentAuthResponse.data?.quantumLeap?.channelAuthToken ?: "",
                            asId = silentAuthResponse.data?.quantumLeap?.asId ?: "",
                            uid = silentAuthResponse.data?.quantumLeap?.uid ?: "",
                            timerSettings = null
                        ),
                        arrayOf(response)
                    )
                }
            }
        }
    }

    /**
     * Sends repeated status requests with an empty parameter map and returns as soon as a FAILED
     * or SUCCESS status arrives, building the response the same way handleSilentAuthResult does.
     * It returns null once the time budget is spent. Elapsed time counts only the delays and not
     * the time each request takes, so real wall time can exceed the timeout.
     */
    private suspend fun pollTransactionStatus(timerSettings: TimerSettings): SNAUseCaseResponse? {
        // Polls the transaction status every interval until a final status
        // arrives or the elapsed time exceeds the timeout.

        val timeoutDuration = timerSettings.timeout ?: 7000L
        val intervalDuration = timerSettings.interval ?: 200L
        // With the defaults of 7000 and 200, requests run at counted times 0, 200 and so on up to
        // 7000, which is 36 requests. After the last request the counter reaches 7200, and the
        // next check returns null.
        var elapsedTime = 0L
        while (true) {
            // The check uses greater-than, so a request still runs when the elapsed time equals
            // the timeout exactly.
            if (elapsedTime > timeoutDuration) {
                return null

            }
            val silentAuthResponse = repository.getSilentAuthStatus(
                emptyMap(),
                PriradorSdkManager.getState()
            )
            // Transport errors do not count as failures; the loop waits and tries again until the
            // timeout.
            when (silentAuthResponse) {
                is ApiResponse.ErrorResponse -> {
                    // continue polling
                }

                is ApiResponse.SuccessResponse -> {
                    // FAILED is tested before SUCCESS, and either one ends the loop; any other
                    // status keeps polling.
                    val isSilentAuthFailed = silentAuthResponse.data?.authDetail?.status == "FAILED"
                    if (isSilentAuthFailed) {
                        // This has the same side effect as in handleSilentAuthResult: the stored
                        // auth type feeds the channel and fallback fields of the update result
                        // below.
                        PriradorSdkManager.setAuthType(
                            silentAuthResponse.data.quantumLeap?.channel ?: ""
                        ) // set the auth type

                        PriradorSdkManager.setCommunicationMode(
                            silentAuthResponse.data.quantumLeap?.communicationMode ?: ""
                        ) // set the communication mode
                        val timerSettings = if (silentAuthResponse.data.quantumLeap?.pollingRequired == true) {
                            silentAuthResponse.data.quantumLeap?.timerSettings
                        } else {
                            null
                        }
                        val authResponse = AuthResult.errorResult(
                            400,
                            JSONObject().apply {
                                put("errorCode", "400")
                                put("errorMessage", "Silent Authentication failed.")
                            },
                            "SILENT_AUTH",
                        )

                        val updateAttemptThroughChannelResponse = if (silentAuthResponse.data.quantumLeap == null) {
                            AuthResult.errorWithCode(
                                400,
                                "7161",
                                "Silent Authentication failed.",
                            )
                        } else {

                            AuthResult.updateAttemptThroughChannel(
                                channelAuthToken = silentAuthResponse.data.quantumLeap.channelAuthToken,
                                channel = PriradorSdkManager.getAuthType(),
                                fallback = PriradorSdkManager.getAuthType(),
                                commMedium = silentAuthResponse.data.quantumLeap.communicationMode,
                                otpLength = silentAuthResponse.data.quantumLeap.otpLength?: -1,
                            )
                        }
                        return SNAUseCaseResponse(
                            SessionInfo(
                                channelAuthToken = silentAuthResponse.data?.quantumLeap?.channelAuthToken ?: "",
                                asId = silentAuthResponse.data?.quantumLeap?.asId ?: "",
                                uid = silentAuthResponse.data?.quantumLeap?.uid ?: "",
                                timerSettings = timerSettings
                            ),
                            arrayOf(
                                authResponse,
                                updateAttemptThroughChannelResponse
                            )
                        )
                    }

                    // check if SNA is successful then break the loop
                    val isSilentAuthSuccessful = silentAuthResponse.data?.authDetail?.status == "SUCCESS"
                    if (isSilentAuthSuccessful) {
                        val response = if (silentAuthResponse.data?.oneTap != null) {
                            AuthResult(AuthSource.ONETAP, silentAuthResponse.data?.oneTap?.toJson(), 200)
                        } else {
                            AuthResult.errorResult(
                                400,
                                JSONObject().apply {
                                    put("errorCode", "400")
                                    put("errorMessage", "Silent Authentication failed.")
                                },
                                "SILENT_AUTH",
                            )
                        }
                        return SNAUseCaseResponse(
                            SessionInfo(
                                channelAuthToken = silentAuthResponse.data?.quantumLeap?.channelAuthToken ?: "",
                                asId = silentAuthResponse.data?.quantumLeap?.asId ?: "",
                                uid = silentAuthResponse.data?.quantumLeap?.uid ?: "",
                                timerSettings = null
                            ),
                            arrayOf(response)
                        )
                    }

                    // continue polling
                }
            }
            // The delay comes after each request, so the first status request goes out
            // immediately.
            delay(intervalDuration)
            elapsedTime += intervalDuration

        }

    }

    // Runs the SNA call and the status polling in parallel and settles on whichever finishes first
    suspend fun authenticate(
        uri: String,
        timerSettings: TimerSettings,
        ipPolicy: IpPolicy?
    ): SNAUseCaseResponse = coroutineScope {
        // single async for SNA _with callback too_
        val snaJob = async {
            Logger.logDebug("sna api is in progress")
            // Without an explicit policy, the fetch uses IpPolicy.ALL; its result is tracked as an
            // event either way and returned unchanged.
            val useCaseResponse = repository.fetchUri(uri, ipPolicy ?: IpPolicy.ALL)
            // The error is logged by passing its string form to a new JSONObject, which throws if
            // that text is not valid JSON.
            if (useCaseResponse.error != null) {
                EventTracker.trackEvent(
                    "native_sna_callback_result",
                    JSONObject(useCaseResponse.error.toString()),
                    null,
                    null
                )
                return@async useCaseResponse
            } else {
                EventTracker.trackEvent(
                    "native_sna_callback_result",
                    JSONObject().apply {
                        // A null data field is logged as the literal text "no data in sna".
                        put("response", useCaseResponse.data ?: "no data in sna")
                    },
                    null,
                    null
                )
            }
            return@async useCaseResponse
        }

        // single async for polling
        val pollingJob = async {
            Logger.logDebug("polling sna status is in progress")
            // Polling starts alongside the fetch, so status requests run while the URI call is
            // still in progress.
            pollTransactionStatus(timerSettings)
        }

        // Wake on either job finishing
        select<SNAUseCaseResponse> {
            // If polling finishes first, the fetch job is cancelled, and coroutineScope still
            // waits for that cancellation to complete before returning.
            pollingJob.onAwait {
                // polling finished → cancel SNA
                snaJob.cancel()
                // The job has already completed here, so await returns its value at once.
                val polled = pollingJob.await()
                // a null result means polling timed out
                polled ?: handleSilentAuthResult(buildTimeoutPayload())
            }
            // When the fetch ends with an error, polling is cancelled and the error object becomes
            // the lapseMeta payload for one last status request. A fetch without an error does not
            // decide the outcome: the code still waits for the poller, and a poller timeout leads
            // to a final request carrying the timeout payload.
            snaJob.onAwait { snaResponse ->
                if (snaResponse.error != null) {
                    pollingJob.cancel()
                    handleSilentAuthResult(snaResponse.error)
                } else {
                    // wait for polling to finish
                    val polledAfterWebhookWait = pollingJob.await()
                    polledAfterWebhookWait ?: handleSilentAuthResult(buildTimeoutPayload())
                }
            }
        }
    }

    companion object {
        /**
         * Builds a fresh payload on each call. It is sent as lapseMeta from both branches of the
         * select whenever pollTransactionStatus returns null.
         */
        private fun buildTimeoutPayload(): JSONObject {
            return JSONObject().apply {
                put("cause", "sdk_polling_timeout")
                put("brief", "Transaction could not be polled anymore.")
            }
        }
    }
}
