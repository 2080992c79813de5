/*
 * Stand-in for core-telecom's self-managed ConnectionService (core-telecom is not served): Telecom
 * binds it to create the Connection of each call that CallsManager.addCall adds, and passes the
 * user's answer, reject, hang-up, hold and unhold requests to it.
 */
package androidx.core.telecom.internal

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import androidx.core.telecom.CallAttributesCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

class SelfManagedConnectionService : ConnectionService() {
  /** A call that addCall has asked Telecom for, waiting for its Connection. */
  internal class PendingCall(
      val attributes: CallAttributesCompat,
      val onAnswer: suspend (Int) -> Unit,
      val onDisconnect: suspend (DisconnectCause) -> Unit,
      val onSetActive: suspend () -> Unit,
      val onSetInactive: suspend () -> Unit,
  ) {
    val connection = CompletableDeferred<SelfManagedConnection>()
  }

  /** One call's Connection; Telecom's requests become [events] that addCall runs in order. */
  internal class SelfManagedConnection(private val call: PendingCall) : Connection() {
    val events = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
      connectionProperties = PROPERTY_SELF_MANAGED
      audioModeIsVoip = true
      setAddress(call.attributes.address, TelecomManager.PRESENTATION_ALLOWED)
      setCallerDisplayName(call.attributes.displayName.toString(), TelecomManager.PRESENTATION_ALLOWED)
      if (call.attributes.callCapabilities and CallAttributesCompat.SUPPORTS_SET_INACTIVE != 0) {
        connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD
      }
      setRinging()
    }

    override fun onAnswer(videoState: Int) {
      events.trySend {
        call.onAnswer(
            if (VideoProfile.isVideo(videoState)) CallAttributesCompat.CALL_TYPE_VIDEO_CALL
            else CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
        setActive()
      }
    }

    override fun onAnswer() = onAnswer(VideoProfile.STATE_AUDIO_ONLY)

    override fun onReject() {
      end(DisconnectCause(DisconnectCause.REJECTED), byTelecom = true)
    }

    override fun onDisconnect() {
      end(DisconnectCause(DisconnectCause.LOCAL), byTelecom = true)
    }

    override fun onHold() {
      events.trySend {
        call.onSetInactive()
        setOnHold()
      }
    }

    override fun onUnhold() {
      events.trySend {
        call.onSetActive()
        setActive()
      }
    }

    /** Disconnects once; Telecom's own disconnect is passed on to the app's onDisconnect. */
    @Synchronized
    fun end(cause: DisconnectCause, byTelecom: Boolean): Boolean {
      if (state == STATE_DISCONNECTED) return false
      setDisconnected(cause)
      destroy()
      if (byTelecom) events.trySend { call.onDisconnect(cause) }
      events.close()
      return true
    }
  }

  override fun onCreateIncomingConnection(
      connectionManagerPhoneAccount: PhoneAccountHandle?,
      request: ConnectionRequest,
  ): Connection {
    val call =
        request.extras?.getString(EXTRA_CALL_ID)?.let { pendingCalls[it] }
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
    return SelfManagedConnection(call).also { call.connection.complete(it) }
  }

  override fun onCreateIncomingConnectionFailed(
      connectionManagerPhoneAccount: PhoneAccountHandle?,
      request: ConnectionRequest,
  ) {
    request.extras?.getString(EXTRA_CALL_ID)?.let { pendingCalls[it] }
        ?.connection
        ?.completeExceptionally(IllegalStateException("Telecom could not add the call"))
  }

  internal companion object {
    const val EXTRA_CALL_ID = "androidx.core.telecom.CALL_ID"
    val pendingCalls = ConcurrentHashMap<String, PendingCall>()
  }
}
