package com.gf.aarohi.chat.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.aarohi.notify.AlarmRinger

class AarohiCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing sentAt falls back to the current time in milliseconds, as a string.
    val sentAt = intent.getStringExtra("sentAt") ?: System.currentTimeMillis().toString()
    val inviteId = intent.getStringExtra("inviteId")

    when (intent.action) {
      "com.gf.aarohi.chat.action.ANSWER_CALL" -> {
        if (!TelecomCallManager.answer(context)) {
          AlarmRinger.stop(context)
          NotificationHelper.cancelCallNotification(context)
          AarohiCallForegroundService.stopCallService(context)
          launchIncomingCallActivity(context, sentAt, inviteId, action = "answer")
        }
      }
      "com.gf.aarohi.chat.action.DECLINE_CALL" -> {
        if (!TelecomCallManager.rejectCall(context)) {
          AlarmRinger.stop(context)
          NotificationHelper.cancelCallNotification(context)
          AarohiCallForegroundService.stopCallService(context)
        }
      }
      "com.gf.aarohi.chat.action.END_CALL" -> {
        // Relaunches the activity regardless of what hangUp returns.
        TelecomCallManager.hangUp(context)
        launchIncomingCallActivity(context, sentAt, inviteId, action = "end")
      }
    }
  }

  private fun launchIncomingCallActivity(
      context: Context,
      sentAt: String,
      inviteId: String?,
      action: String,
  ) {
    val uri =
        Uri.Builder()
            .scheme("aarohi")
            .authority("incoming-call")
            .appendQueryParameter("sentAt", sentAt)
            .appendQueryParameter(action, "1")
            .apply {
              if (!inviteId.isNullOrBlank()) {
                appendQueryParameter("inviteId", inviteId)
              }
            }
            .build()

    val activityIntent =
        Intent(Intent.ACTION_VIEW, uri).apply {
          // Limits the view intent to this app's package, so only its own activity can receive the
          // link.
          setPackage(context.packageName)
          // CLEAR_TOP together with SINGLE_TOP reuses an existing top instance, which then gets
          // the link through onNewIntent instead of a new activity being stacked.
          addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                  Intent.FLAG_ACTIVITY_CLEAR_TOP or
                  Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    context.startActivity(activityIntent)
  }
}
