package com.gf.aarohi.chat.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.DisconnectCause
import android.util.Log
import app.aarohi.notify.AlarmRinger
import ge.P_2
import ge.V0_2
import ge.d0_2
import ge.i_2
import ie.g_2
import ie.j_2
import ie.k_2
import ie.w_2
import je.e_2
import wc.r_2
import N.a_2
import N.b_2
import N.c_2
import N.d_2
import N.m_2

object TelecomCallManager {
    private val scope = P_2.a(V0_2.b(null, 1, null).a0(d0_2.a()))
    /**
     * Volatile because answer, setAudioRoute and setCallActive read it without the lock.
     */
    @Volatile
    private var activeCall: ActiveCall? = null
    @Volatile
    private var registrar: m_2? = null

    // ── Audio route ─────────────────────────────────────────────────────

    /**
     * Requests a switch of the active call's audio output to [route]
     * ("earpiece", "bluetooth" or "headset"; any other name selects the
     * speaker). Returns whether the request was queued.
     */
    fun setAudioRoute(route: String): Boolean {
        val active = activeCall ?: return false
        return k_2.g(
            active.actions.i(CallAction.SetAudioRoute(route))
        )
    }

    // ── Public API ──────────────────────────────────────────────────────

    fun startIncomingCall(context: Context, sentAt: String, inviteId: String?): Boolean {
        // Below API 26 nothing is started and callers get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val call: ActiveCall
        synchronized(this) {
            // Check and set under one lock, so two concurrent starts cannot both claim the single
            // call slot.
            if (activeCall != null) return false
            call = ActiveCall(sentAt = sentAt, inviteId = inviteId)
            activeCall = call
        }
        // Returns true before registration finishes; a later failure only logs and clears the
        // slot.
        i_2.d(scope, null, null, { registerTelecomCall(context.applicationContext, call) }, 3, null)
        return true
    }

    fun answer(context: Context): Boolean {
        val call = activeCall ?: return false
        answerCall(context.applicationContext, call)
        call.actions.i(CallAction.Answer)
        return true
    }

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
        call.actions.i(CallAction.SetActive)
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
        // Set before queuing Disconnect so the disconnect callback sees it and skips sending an
        // "end" intent back to the app.
        call.endedByApp = endedByApp
        call.actions.i(CallAction.Disconnect(cause))
        // Released right away instead of waiting for Telecom's disconnect callback; when that
        // callback arrives, releaseCall finds the slot already changed and does nothing.
        releaseCall(context.applicationContext, call)
        return true
    }

    private fun releaseCall(context: Context, call: ActiveCall) {
        synchronized(this) {
            // Identity check: a late callback from an earlier call cannot clear a newer one, and a
            // second release of the same call returns here, so the ringer, notification and
            // service cleanup runs once per call.
            if (activeCall !== call) return
            activeCall = null
        }
        w_2.a_2.a(call.actions, null, 1, null)
        AlarmRinger.instance.stop(context)
        NotificationHelper.cancelCallNotification(context)
        AarohiCallForegroundService.stopCallService(context)
    }

    private fun answerCall(context: Context, call: ActiveCall) {
        // Both answer() and the Telecom answer callback reach here; the flag makes the second
        // arrival skip the ringer stop, service switch and intent.
        if (call.answered) return
        call.answered = true
        // Stop the incoming ringtone before handing the call to the app.
        AlarmRinger.instance.stop(context)
        AarohiCallForegroundService.markCallActive(
            context, call.sentAt, call.inviteId
        )
        sendCallIntent(context, call, "answer")
    }

    private suspend fun registerTelecomCall(context: Context, call: ActiveCall) {
        try {
            val activeRegistrar = registrar ?: m_2(context).also {
                it.i(1)
                registrar = it
            }
            activeRegistrar.c(
                // Incoming audio call without extra capabilities.
                a_2(
                    "Aarohi",
                    Uri.parse("aarohi:incoming-call"),
                    1,
                    1,
                    0
                ),
                { _ -> answerCall(context, call) },
                { _ ->
                    if (!call.endedByApp) sendCallIntent(context, call, "end")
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
            synchronized(this) {
                // Frees the slot after a failed registration so a later startIncomingCall can
                // proceed, but only if it still holds this call.
                if (activeCall === call) activeCall = null
            }
        }
    }

    private fun addTelecomCall(
        context: Context,
        call: ActiveCall,
        telecomCall: c_2,
    ) {
        i_2.d(telecomCall, null, null, {
            observeCallActions(telecomCall, context, call)
        }, 3, null)
    }

    private suspend fun observeCallActions(
        telecomCall: c_2,
        context: Context,
        call: ActiveCall,
    ) {
        // Starts empty and is filled by a separate collector, so a route request before the first
        // update finds no endpoint and is only logged.
        var endpoints: List<d_2> = r_2.k()
        i_2.d(telecomCall, null, null, {
            telecomCall.e().a { endpoints = it }
        }, 3, null)
        e_2.f(call.actions).a { action ->
            handleAction(telecomCall, context, call, endpoints, action)
        }
    }

    private suspend fun handleAction(
        telecomCall: c_2,
        context: Context,
        call: ActiveCall,
        endpoints: List<d_2>,
        action: CallAction,
    ) {
        when (action) {
            CallAction.Answer -> {
                when (telecomCall.h(1)) {
                    is b_2.b_3 -> {
                        // Telecom accepted the answer.
                        call.answered = true
                    }
                    is b_2.a_2 -> releaseCall(context, call)
                }
            }
            CallAction.SetActive -> telecomCall.p()
            is CallAction.SetAudioRoute -> {
                // Map the route name to a Telecom endpoint type
                // (1 earpiece, 2 bluetooth, 3 wired headset, 4 speaker).
                val type = when (action.route) {
                    "earpiece" -> 1
                    "bluetooth" -> 2
                    "headset" -> 3
                    else -> 4
                }
                // No fallback route: an unmatched type leaves the audio output unchanged.
                val target = endpoints.firstOrNull { it.k() == type }
                if (target == null) {
                    Log.w("AarohiTelecom", "No Telecom endpoint for route ${action.route}")
                    return
                }
                val result = telecomCall.g(target)
                if (result is b_2.a_2) {
                    Log.w("AarohiTelecom", "Telecom refused route ${action.route}")
                }
            }
            is CallAction.Disconnect -> {
                telecomCall.n(action.cause)
                w_2.a_2.a(call.actions, null, 1, null)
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
                // A null or blank inviteId is left out of the URI.
                if (!publicInviteId.isNullOrBlank()) {
                    appendQueryParameter("inviteId", publicInviteId)
                }
            }
            .build()
        // NEW_TASK is required because context is the application context, not an Activity;
        // setPackage keeps the intent inside this app.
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

    private sealed interface CallAction {
        data object Answer : CallAction
        data object SetActive : CallAction
        data class Disconnect(
            val cause: DisconnectCause
        ) : CallAction
        data class SetAudioRoute(val route: String) : CallAction
    }

    private data class ActiveCall(
        val sentAt: String,
        val inviteId: String?,
        // Buffered channel (capacity -2).
        val actions: g_2<CallAction> = j_2.b(-2, null, null, 6, null),
        @Volatile var answered: Boolean = false,
        @Volatile var endedByApp: Boolean = false,
    )
}
