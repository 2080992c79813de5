/*
 * Runs a foreground service for the call lifecycle, driven by action strings that the companion
 * helpers send. An incoming call registers with TelecomCallManager, goes foreground with the
 * incoming notification and schedules a 45-second timeout that rejects the call and stops the
 * service. Marking the call active cancels that timeout and switches to the ongoing notification
 * with the microphone type. An outgoing call goes foreground directly. Besides inForeground,
 * pendingStopRunnable is the only mutable state, and onDestroy removes it so the timeout cannot
 * fire after the service stops.
 */
package com.gf.aarohi.chat.notifications

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import app.aarohi.notify.AlarmRinger

class AarohiCallForegroundService : Service() {
  companion object {
    /**
     * Timeout path: rejects the call through Telecom, then stops the service, which triggers
     * onDestroy cleanup. When Telecom holds no call (its registration failed), the ringer and the
     * call notification are stopped here, as the action receiver's fallback does.
     */
    private fun stopCallAfterTimeout(service: AarohiCallForegroundService) {
      if (!TelecomCallManager.rejectCall(service)) {
        AlarmRinger.stop(service)
        NotificationHelper.cancelCallNotification(service)
      }
      stopCallService(service)
    }

    /**
     * Returns false below API 26 or when startForegroundService throws. A true result only means
     * the start was requested, not that Telecom accepted the call.
     */
    fun startIncomingCall(context: Context, data: Map<String, String?>): Boolean {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return false
      }
      return try {
        ContextCompat.startForegroundService(
            context,
            Intent(context, AarohiCallForegroundService::class.java).apply {
              action = "com.gf.aarohi.chat.action.START_INCOMING_CALL"
              putExtra("sentAt", data["sentAt"])
              putExtra("inviteId", data["inviteId"])
            })
        true
      } catch (_: Exception) {
        false
      }
    }

    /**
     * Sends MARK_CALL_ACTIVE with the given ids, which may be null. The service reads them back to
     * build the ongoing notification.
     */
    fun markCallActive(context: Context, sentAt: String?, inviteId: String?) {
      ContextCompat.startForegroundService(
          context,
          Intent(context, AarohiCallForegroundService::class.java).apply {
            action = "com.gf.aarohi.chat.action.MARK_CALL_ACTIVE"
            putExtra("sentAt", sentAt)
            putExtra("inviteId", inviteId)
          })
    }

    fun startOutgoingCall(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
      }
      try {
        ContextCompat.startForegroundService(
            context,
            Intent(context, AarohiCallForegroundService::class.java).apply {
              action = "com.gf.aarohi.chat.action.START_OUTGOING_CALL"
            })
      } catch (e: Exception) {
        Log.w("AarohiCallService", "Could not start outgoing call service", e)
      }
    }

    /**
     * Stops the service whatever its state; onDestroy then removes any pending timeout.
     */
    fun stopCallService(context: Context) {
      context.stopService(Intent(context, AarohiCallForegroundService::class.java))
    }
  }

  /**
   * Bound to the main looper, so the timeout runnable runs on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var pendingStopRunnable: Runnable? = null
  private var inForeground = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    pendingStopRunnable?.let { handler.removeCallbacks(it) }
    pendingStopRunnable = null
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "com.gf.aarohi.chat.action.START_INCOMING_CALL" -> {
        // Uses the same fallback as the receiver: a missing sentAt becomes the current time in
        // milliseconds.
        val sentAt = intent?.getStringExtra("sentAt") ?: System.currentTimeMillis().toString()
        val inviteId = intent?.getStringExtra("inviteId")
        // If Telecom refuses the call (it still holds another), no timeout is scheduled. A service
        // already in the foreground keeps serving the held call; one that is not must still go
        // foreground for this start before it stops.
        if (!TelecomCallManager.startIncomingCall(this, sentAt, inviteId)) {
          if (!inForeground) {
            startCallForeground(NotificationHelper.buildIncomingCallNotification(this), withMicrophone = false)
            stopForegroundNotification()
            stopSelf(startId)
          }
          return START_NOT_STICKY
        }
        startCallForeground(NotificationHelper.buildIncomingCallNotification(this), withMicrophone = false)
        // A null inviteId is passed to the notification as an empty string.
        NotificationHelper.showIncomingCall(
            this,
            mapOf(
                "sentAt" to sentAt,
                "inviteId" to (inviteId ?: ""),
            ),
        )

        // Replaces any earlier timeout, so a repeated start restarts the 45-second window instead
        // of leaving two timeouts pending.
        pendingStopRunnable?.let { handler.removeCallbacks(it) }
        val stopRunnable = Runnable { stopCallAfterTimeout(this) }
        pendingStopRunnable = stopRunnable
        handler.postDelayed(stopRunnable, 45_000)
      }
      "com.gf.aarohi.chat.action.MARK_CALL_ACTIVE" -> {
        pendingStopRunnable?.let { handler.removeCallbacks(it) }
        pendingStopRunnable = null
        startCallForeground(
            NotificationHelper.buildOngoingCallNotification(
                this,
                intent?.getStringExtra("sentAt"),
                intent?.getStringExtra("inviteId"),
            ),
            withMicrophone = true,
        )
      }
      "com.gf.aarohi.chat.action.START_OUTGOING_CALL" -> {
        startCallForeground(NotificationHelper.buildOngoingLaunchNotification(this), withMicrophone = true)
      }
      "com.gf.aarohi.chat.action.STOP_CALL" -> {
        stopForegroundNotification()
        stopSelf()
      }
    }
    // START_NOT_STICKY means that if the system kills the service, it is not recreated with a null
    // intent.
    return START_NOT_STICKY
  }

  /**
   * Chooses foreground service types by API level. Below 29 no type is passed. From 30, with
   * withMicrophone set, it requests microphone plus phoneCall, and falls back to phoneCall alone
   * if that throws. API 29, or withMicrophone false, uses phoneCall only. For example, API 33 with
   * the microphone flag tries both types first.
   */
  private fun startCallForeground(notification: Notification, withMicrophone: Boolean) {
    inForeground = true
    val sdkInt = Build.VERSION.SDK_INT
    if (sdkInt < Build.VERSION_CODES.Q) {
      // Every path uses notification id 41005, so each later call replaces the current foreground
      // notification instead of adding another.
      startForeground(41005, notification)
      return
    }

    if (withMicrophone && sdkInt >= Build.VERSION_CODES.R) {
      try {
        startForeground(
            41005,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        return
      } catch (e: Exception) {
        Log.w("AarohiCallService", "Microphone foreground service denied; falling back to phoneCall", e)
      }
    }

    startForeground(
        41005,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
  }

  private fun stopForegroundNotification() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    inForeground = false
  }
}
