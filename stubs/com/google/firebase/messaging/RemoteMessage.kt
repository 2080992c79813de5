/* Stand-in for Firebase Messaging's RemoteMessage (firebase-messaging is not served): a push and its data payload. */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
  /** The data payload: the string extras of the push, without the transport's own keys. */
  val data: Map<String, String>
    get() =
        bundle.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it == "from" || it == "collapse_key" }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
}
