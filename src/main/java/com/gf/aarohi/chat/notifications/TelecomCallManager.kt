/*
 * Bridges one incoming app call into Android Telecom through the androidx core-telecom
 * CallsManager, holding at most one call in the shared activeCall slot. startIncomingCall claims
 * the slot and registers the call on a background scope. The public methods push CallAction
 * messages into the call's buffered channel, which a coroutine inside the Telecom call scope
 * drains and applies. Answering and ending also drive the ringer, the notification and the
 * foreground service directly, and open the app with a view intent. releaseCall clears the slot
 * only for the call it was given and closes its channel, so later sends for that call fail.
 */
package com.gf.aarohi.chat.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.DisconnectCause
import android.util.Log
import app.aarohi.notify.AlarmRinger
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

object TelecomCallManager {
    /**
     * SupervisorJob keeps one failed registration coroutine from cancelling the scope for later
     * calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile
    private var activeCall: ActiveCall? = null
    @Volatile
    private var registrar: CallsManager? = null

    // ── Audio route ─────────────────────────────────────────────────────

    /**
     * Requests a switch of the active call's audio output to [route]
     * ("earpiece", "bluetooth" or "headset"; any other name selects the
     * speaker). Returns whether the request was queued.
     */
    fun setAudioRoute(route: String): Boolean {
        val active = activeCall ?: return false
        // trySend never suspends; it returns false once release has closed the channel, or when
        // the buffer is full.
        return active.actions.trySend(CallAction.SetAudioRoute(route)).isSuccess
    }

    // ── Public API ──────────────────────────────────────────────────────

    fun startIncomingCall(context: Context, sentAt: String, inviteId: String?): Boolean {
        // Below Android O no Telecom call is made and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val call: ActiveCall
        // The check and the claim share one lock, so of two concurrent invites only the first
        // becomes active and the second gets false.
        synchronized(this) {
            if (activeCall != null) return false
            call = ActiveCall(sentAt = sentAt, inviteId = inviteId)
            activeCall = call
        }
        // The application context is used because the registration coroutine can outlive the
        // caller's context.
        scope.launch { registerTelecomCall(context.applicationContext, call) }
        return true
    }

    fun answer(context: Context): Boolean {
        val call = activeCall ?: return false
        // The local answer runs first so the ringer stops and the app opens even before the
        // Telecom call scope exists; the queued Answer waits in the buffer until the observer
        // starts.
        answerCall(context.applicationContext, call)
        call.actions.trySend(CallAction.Answer)
        return true
    }

    /**
     * REJECTED and LOCAL only change the cause reported to Telecom; both suppress the app's "end"
     * intent.
     */
    fun rejectCall(context: Context): Boolean =
        disconnectCall(context, DisconnectCause(DisconnectCause.REJECTED), endedByApp = true)

    fun hangUp(context: Context): Boolean =
        disconnectCall(context, DisconnectCause(DisconnectCause.LOCAL), endedByApp = true)

    /**
     * Promotes the Telecom call to ACTIVE and switches the call service to
     * its in-call state.
     */
    fun setCallActive(context: Context): Boolean {
        val call = activeCall ?: return false
        // SetActive may also be queued before the Telecom scope exists and is applied once the
        // observer runs.
        call.actions.trySend(CallAction.SetActive)
        AarohiCallForegroundService.markCallActive(
            context.applicationContext, call.sentAt, call.inviteId
        )
        return true
    }

    // ── Internal ────────────────────────────────────────────────────────

    private fun disconnectCall(
        context: Context,
        cause: DisconnectCause,
        endedByApp: Boolean,
    ): Boolean {
        val call = activeCall ?: return false
        // Set before the disconnect is queued, so Telecom's disconnect callback sees it and skips
        // sending "end" back to the app.
        call.endedByApp = endedByApp
        call.actions.trySend(CallAction.Disconnect(cause))
        // The slot is freed at once, without waiting for Telecom to confirm.
        releaseCall(context.applicationContext, call)
        return true
    }

    private fun releaseCall(context: Context, call: ActiveCall) {
        synchronized(this) {
            // The identity check stops a late callback from an old call from clearing a newer
            // call, and makes a second release a no-op.
            if (activeCall !== call) return
            activeCall = null
        }
        // Closing still lets already buffered actions, such as the Disconnect just sent, be
        // received; after that the observer's collect loop ends.
        call.actions.close()
        AlarmRinger.stop(context)
        NotificationHelper.cancelCallNotification(context)
        AarohiCallForegroundService.stopCallService(context)
    }

    private fun answerCall(context: Context, call: ActiveCall) {
        // Both the public answer and Telecom's answer callback come here, so the flag keeps the
        // ringer stop and the "answer" intent to one run per call.
        if (call.answered) return
        call.answered = true
        // Stop the incoming ringtone before handing the call to the app.
        AlarmRinger.stop(context)
        AarohiCallForegroundService.markCallActive(
            context, call.sentAt, call.inviteId
        )
        sendCallIntent(context, call, "answer")
    }

    private suspend fun registerTelecomCall(context: Context, call: ActiveCall) {
        try {
            val activeRegistrar = registrar ?: CallsManager(context).also {
                it.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
                registrar = it
            }
            // Positional callbacks: Telecom's answer reuses answerCall; disconnect sends "end"
            // only when the remote side ended the call, then releases; set-active marks the call
            // answered; the final block starts the action observer.
            activeRegistrar.addCall(
                // Incoming audio call without extra capabilities.
                CallAttributesCompat(
                    "Aarohi",
                    Uri.parse("aarohi:incoming-call"),
                    CallAttributesCompat.DIRECTION_INCOMING,
                    CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
                    0
                ),
                { _ -> answerCall(context, call) },
                { _ ->
                    if (!call.endedByApp) sendCallIntent(context, call, "end")
                    // Does nothing if disconnectCall has already released this call.
                    releaseCall(context, call)
                },
                { call.answered = true },
                {},
                { addTelecomCall(context, call, this) },
            )
        } catch (error: Exception) {
            Log.w(
                "AarohiTelecom",
                "Telecom registration failed; using notification fallback",
                error
            )
            // On any failure the slot is freed only if it still holds this call, so a new invite
            // can start.
            synchronized(this) {
                if (activeCall === call) activeCall = null
            }
        }
    }

    private fun addTelecomCall(
        context: Context,
        call: ActiveCall,
        telecomCall: CallControlScope,
    ) {
        // Launching in the Telecom call scope ties the observer's lifetime to that call.
        telecomCall.launch {
            observeCallActions(telecomCall, context, call)
        }
    }

    private suspend fun observeCallActions(
        telecomCall: CallControlScope,
        context: Context,
        call: ActiveCall,
    ) {
        // Refreshed by a sibling coroutine; each action gets the list as it was at that moment, so
        // a route request sent before the first emission finds no endpoint and is dropped.
        var endpoints: List<CallEndpointCompat> = emptyList()
        telecomCall.launch {
            telecomCall.availableEndpoints.collect { endpoints = it }
        }
        call.actions.receiveAsFlow().collect { action ->
            handleAction(telecomCall, context, call, endpoints, action)
        }
    }

    private suspend fun handleAction(
        telecomCall: CallControlScope,
        context: Context,
        call: ActiveCall,
        endpoints: List<CallEndpointCompat>,
        action: CallAction,
    ) {
        when (action) {
            CallAction.Answer -> {
                when (telecomCall.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)) {
                    is CallControlResult.Success -> {
                        // Telecom accepted the answer.
                        call.answered = true
                    }
                    is CallControlResult.Error -> releaseCall(context, call)
                }
            }
            CallAction.SetActive -> telecomCall.setActive()
            is CallAction.SetAudioRoute -> {
                // Map the route name to a Telecom endpoint type.
                val type = when (action.route) {
                    "earpiece" -> CallEndpointCompat.TYPE_EARPIECE
                    "bluetooth" -> CallEndpointCompat.TYPE_BLUETOOTH
                    "headset" -> CallEndpointCompat.TYPE_WIRED_HEADSET
                    else -> CallEndpointCompat.TYPE_SPEAKER
                }
                // The first endpoint of the mapped type wins; for example, "bluetooth" with no
                // Bluetooth device listed logs a warning and does nothing.
                val target = endpoints.firstOrNull { it.type == type }
                if (target == null) {
                    Log.w("AarohiTelecom", "No Telecom endpoint for route ${action.route}")
                    return
                }
                val result = telecomCall.requestEndpointChange(target)
                if (result is CallControlResult.Error) {
                    Log.w("AarohiTelecom", "Telecom refused route ${action.route}")
                }
            }
            is CallAction.Disconnect -> {
                telecomCall.disconnect(action.cause)
                // Closing here ends the collect loop even if the channel is still open; a second
                // close has no effect.
                call.actions.close()
            }
        }
    }

    private fun sendCallIntent(context: Context, call: ActiveCall, action: String) {
        val uri = Uri.Builder()
            .scheme("aarohi")
            .authority("incoming-call")
            .appendQueryParameter("sentAt", call.sentAt)
            .appendQueryParameter(action, "1")
            .apply {
                val publicInviteId = call.inviteId
                // Null or blank invite ids are left out of the URI.
                if (!publicInviteId.isNullOrBlank()) {
                    appendQueryParameter("inviteId", publicInviteId)
                }
            }
            .build()
        // setPackage keeps the intent inside this app; NEW_TASK is required when starting from a
        // non-activity context; CLEAR_TOP with SINGLE_TOP delivers to an existing top instance
        // instead of stacking a new one.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri)
                .setPackage(context.packageName)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        )
    }

    /**
     * Messages from the public API to the Telecom observer, applied in the order they were sent.
     */
    private sealed interface CallAction {
        data object Answer : CallAction
        data object SetActive : CallAction
        data class Disconnect(
            val cause: DisconnectCause
        ) : CallAction
        data class SetAudioRoute(val route: String) : CallAction
    }

    /**
     * The flags are volatile because callers and Telecom callbacks on other threads both write and
     * read them.
     */
    private data class ActiveCall(
        val sentAt: String,
        val inviteId: String?,
        val actions: Channel<CallAction> = Channel(Channel.BUFFERED),
        @Volatile var answered: Boolean = false,
        @Volatile var endedByApp: Boolean = false,
    )
}
