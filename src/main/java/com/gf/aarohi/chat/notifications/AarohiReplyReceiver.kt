/*
 * Receives inline replies typed into a notification and passes non-blank text to
 * NotificationHelper.recordUserReply.
 */
package com.gf.aarohi.chat.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput

class AarohiReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val remoteInput = RemoteInput.getResultsFromIntent(intent)
    // A missing result bundle or key becomes an empty string. Trimming happens first, so
    // whitespace-only replies are dropped as well.
    val replyText = remoteInput?.getCharSequence(NotificationHelper.QUICK_REPLY_KEY)?.toString()?.trim().orEmpty()
    if (replyText.isEmpty()) return
    NotificationHelper.recordUserReply(context, replyText)
  }
}
