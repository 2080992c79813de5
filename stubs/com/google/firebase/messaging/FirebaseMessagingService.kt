/* Stand-in for Firebase Messaging's FirebaseMessagingService (firebase-messaging is not served): hands each delivered push to onMessageReceived. */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}

  override fun onBind(intent: Intent?): IBinder? = null

  /** A push arrives as a MESSAGING_EVENT intent whose extras carry the data payload. */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_MESSAGING_EVENT) {
      onMessageReceived(RemoteMessage(intent.extras ?: android.os.Bundle()))
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  companion object {
    const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
  }
}
