package com.gf.aarohi.chat.notifications

import android.media.AudioManager
import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * The device's Telecom for API 34+ calls, which core-telecom adds through TelecomManager.addCall
 * (Robolectric's ShadowTelecomManager has no addCall): each call is recorded for the test to let through or refuse.
 */
@Implements(TelecomManager::class)
class DeviceTelecom : ShadowTelecomManager() {
  @Implementation(minSdk = 34)
  protected fun addCall(
      attributes: CallAttributes,
      executor: Executor,
      receiver: OutcomeReceiver<CallControl, CallException>,
      control: CallControlCallback,
      events: CallEventCallback,
  ) {
    calls.add(TelecomCall(executor, receiver, control, events))
  }

  companion object {
    /** The calls added in this test (CallTestSupport clears it). */
    val calls = CopyOnWriteArrayList<TelecomCall>()
  }
}

/** Telecom's side of one call, in a Connection's states: the app's requests and the user's, from the system's call UI. */
class TelecomCall(
    private val executor: Executor,
    private val receiver: OutcomeReceiver<CallControl, CallException>,
    private val control: CallControlCallback,
    private val events: CallEventCallback,
) {
  @Volatile var state = Connection.STATE_NEW
  @Volatile var disconnectCause = DisconnectCause(DisconnectCause.UNKNOWN)
  private val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
  private val earpiece = CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
  private val speaker = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))

  /** Telecom adds the call ringing, on the earpiece, with the speaker as the other route. */
  fun allow() {
    state = Connection.STATE_RINGING
    executor.execute {
      receiver.onResult(CallControl(UUID.randomUUID().toString(), binder))
      events.onCallEndpointChanged(earpiece)
      events.onAvailableCallEndpointsChanged(listOf(earpiece, speaker))
    }
  }

  fun refuse() = executor.execute {
    receiver.onError(CallException("Telecom cannot add the call", CallException.CODE_ERROR_UNKNOWN))
  }

  /** The user answers in the system's call UI. */
  fun answerFromTelecom() = control.onAnswer(VideoProfile.STATE_AUDIO_ONLY) { if (it) state = Connection.STATE_ACTIVE }

  /** The user hangs up in the system's call UI. */
  fun endFromTelecom() = DisconnectCause(DisconnectCause.LOCAL).let { cause ->
    control.onDisconnect(cause) { if (it) end(cause) }
  }

  private fun end(cause: DisconnectCause) {
    disconnectCause = cause
    state = Connection.STATE_DISCONNECTED
  }

  /** The app's requests; Telecom moves the call's audio itself. */
  private val binder = object : ICallControl.Default() {
    override fun answer(videoState: Int, callId: String, callback: ResultReceiver) =
        done(callback) { state = Connection.STATE_ACTIVE }

    override fun setActive(callId: String, callback: ResultReceiver) = done(callback) { state = Connection.STATE_ACTIVE }

    override fun disconnect(callId: String, cause: DisconnectCause, callback: ResultReceiver) = done(callback) { end(cause) }

    override fun requestCallEndpointChange(endpoint: CallEndpoint, callback: ResultReceiver) = done(callback) {
      @Suppress("DEPRECATION")
      audio.isSpeakerphoneOn = endpoint.endpointType == CallEndpoint.TYPE_SPEAKER
      executor.execute { events.onCallEndpointChanged(endpoint) }
    }
  }

  private fun done(callback: ResultReceiver, change: () -> Unit) {
    change()
    callback.send(TelecomManager.TELECOM_TRANSACTION_SUCCESS, null)
  }
}
