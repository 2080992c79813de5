/*
 * Stand-in for androidx.core:core-telecom's CallsManager (core-telecom is not served): registers the
 * app with Telecom as a self-managed calling app and adds calls through a self-managed
 * ConnectionService, so Telecom's own answer and disconnect requests reach the call's lambdas.
 */
package androidx.core.telecom

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.telecom.internal.SelfManagedConnectionService
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.cancelChildren

class CallsManager(context: Context) {
  private val context = context.applicationContext
  private val telecomManager = this.context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
  @Volatile private var phoneAccountHandle: PhoneAccountHandle? = null

  fun registerAppWithTelecom(capabilities: Int) {
    val handle =
        PhoneAccountHandle(ComponentName(context, SelfManagedConnectionService::class.java), context.packageName)
    telecomManager.registerPhoneAccount(
        PhoneAccount.builder(handle, context.applicationInfo.loadLabel(context.packageManager))
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build())
    phoneAccountHandle = handle
  }

  /**
   * Adds the call and runs [block] in its CallControlScope; returns when the call is disconnected,
   * by the app or by Telecom. Throws when the app is not registered or Telecom refuses the call.
   */
  suspend fun addCall(
      callAttributes: CallAttributesCompat,
      onAnswer: suspend (callType: Int) -> Unit,
      onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
      onSetActive: suspend () -> Unit,
      onSetInactive: suspend () -> Unit,
      block: suspend CallControlScope.() -> Unit,
  ) {
    val handle = phoneAccountHandle ?: throw IllegalStateException("Call registerAppWithTelecom before addCall")
    if (callAttributes.direction != CallAttributesCompat.DIRECTION_INCOMING) {
      throw UnsupportedOperationException("Only incoming calls are added")
    }
    val pending =
        SelfManagedConnectionService.PendingCall(callAttributes, onAnswer, onDisconnect, onSetActive, onSetInactive)
    val callId = UUID.randomUUID().toString()
    SelfManagedConnectionService.pendingCalls[callId] = pending
    try {
      telecomManager.addNewIncomingCall(
          handle,
          Bundle().apply {
            putString(SelfManagedConnectionService.EXTRA_CALL_ID, callId)
            putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, callAttributes.address)
          })
      val connection = pending.connection.await()
      coroutineScope {
        CallSession(context, connection, coroutineContext).block()
        // Telecom's requests, in order, until the call is disconnected.
        for (event in connection.events) event()
        coroutineContext.cancelChildren()
      }
    } finally {
      SelfManagedConnectionService.pendingCalls.remove(callId)
    }
  }
}
