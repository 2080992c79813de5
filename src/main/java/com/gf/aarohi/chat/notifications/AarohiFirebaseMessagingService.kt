/*
 * Routes incoming push data messages to NotificationHelper according to their call or message
 * kind.
 */
package com.gf.aarohi.chat.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AarohiFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    // Uses the first key present among type, categoryId and categoryIdentifier. Any other value,
    // or no key at all, is ignored.
    when (data["type"] ?: data["categoryId"] ?: data["categoryIdentifier"]) {
      "aarohi_call" -> NotificationHelper.handleIncomingCallPush(applicationContext, data)
      "aarohi_message" -> NotificationHelper.handleMessagePush(applicationContext, data)
    }
  }
}
