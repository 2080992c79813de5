/*
 * Stand-in for androidx.core:core-telecom's call types (core-telecom is not served):
 * CallAttributesCompat, CallControlScope, CallEndpointCompat and CallControlResult.
 */
package androidx.core.telecom

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.ParcelUuid
import android.telecom.CallException
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.VideoProfile
import androidx.core.telecom.internal.SelfManagedConnectionService
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class CallAttributesCompat(
    val displayName: CharSequence,
    val address: Uri,
    val direction: Int,
    val callType: Int = CALL_TYPE_AUDIO_CALL,
    val callCapabilities: Int = SUPPORTS_SET_INACTIVE,
) {
  companion object {
    const val DIRECTION_INCOMING = 1
    const val CALL_TYPE_AUDIO_CALL = 1
    const val CALL_TYPE_VIDEO_CALL = 2
    const val SUPPORTS_SET_INACTIVE = 2
  }
}

class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
  companion object {
    const val TYPE_EARPIECE = 1
    const val TYPE_BLUETOOTH = 2
    const val TYPE_WIRED_HEADSET = 3
    const val TYPE_SPEAKER = 4
  }
}

sealed class CallControlResult {
  class Success : CallControlResult()

  class Error(val errorCode: Int) : CallControlResult()
}

interface CallControlScope : CoroutineScope {
  suspend fun answer(callType: Int): CallControlResult

  suspend fun setActive(): CallControlResult

  suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult

  suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult

  val availableEndpoints: Flow<List<CallEndpointCompat>>
}

/** The app's side of one call: its requests go to the call's Connection. */
internal class CallSession(
    context: Context,
    private val connection: SelfManagedConnectionService.SelfManagedConnection,
    override val coroutineContext: CoroutineContext,
) : CallControlScope {
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /** Earpiece and speaker, plus a wired headset or Bluetooth headset while one is connected. */
  override val availableEndpoints = MutableStateFlow(currentEndpoints())

  override suspend fun answer(callType: Int): CallControlResult {
    if (connection.state != Connection.STATE_RINGING) return notTracked()
    connection.setVideoState(
        if (callType == CallAttributesCompat.CALL_TYPE_VIDEO_CALL) VideoProfile.STATE_BIDIRECTIONAL
        else VideoProfile.STATE_AUDIO_ONLY)
    connection.setActive()
    return CallControlResult.Success()
  }

  override suspend fun setActive(): CallControlResult {
    if (connection.state == Connection.STATE_DISCONNECTED) return notTracked()
    connection.setActive()
    return CallControlResult.Success()
  }

  override suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult {
    if (!connection.end(disconnectCause, byTelecom = false)) return notTracked()
    return CallControlResult.Success()
  }

  /** Routes the call audio to [endpoint] when it is one of the available endpoints. */
  override suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult {
    if (connection.state == Connection.STATE_DISCONNECTED) return notTracked()
    if (availableEndpoints.value.none { it.type == endpoint.type }) {
      return CallControlResult.Error(CallException.CODE_ERROR_UNKNOWN)
    }
    @Suppress("DEPRECATION")
    audioManager.isSpeakerphoneOn = endpoint.type == CallEndpointCompat.TYPE_SPEAKER
    if (endpoint.type == CallEndpointCompat.TYPE_BLUETOOTH) {
      @Suppress("DEPRECATION") audioManager.startBluetoothSco()
    } else {
      @Suppress("DEPRECATION") audioManager.stopBluetoothSco()
    }
    return CallControlResult.Success()
  }

  private fun notTracked() = CallControlResult.Error(CallException.CODE_CALL_IS_NOT_BEING_TRACKED)

  private fun currentEndpoints(): List<CallEndpointCompat> {
    val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
    val endpoints = mutableListOf(endpoint("Earpiece", CallEndpointCompat.TYPE_EARPIECE))
    if (outputs.any { it == AudioDeviceInfo.TYPE_WIRED_HEADSET || it == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }) {
      endpoints.add(endpoint("Wired headset", CallEndpointCompat.TYPE_WIRED_HEADSET))
    }
    if (outputs.any { it == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
      endpoints.add(endpoint("Bluetooth", CallEndpointCompat.TYPE_BLUETOOTH))
    }
    endpoints.add(endpoint("Speaker", CallEndpointCompat.TYPE_SPEAKER))
    return endpoints
  }

  private fun endpoint(name: String, type: Int) = CallEndpointCompat(name, type, ParcelUuid(UUID.randomUUID()))
}
