/*
 * The default call tone that JS starts while an outgoing call is connecting: the ringback tone on
 * the voice-call stream, looping until stopTone(). Both calls are safe to repeat.
 */
package notify

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

object CallTone {
  private var generator: ToneGenerator? = null

  @Synchronized
  fun startTone() {
    if (generator != null) return
    try {
      generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).also {
        it.startTone(ToneGenerator.TONE_SUP_RINGTONE)
      }
    } catch (e: RuntimeException) {
      Log.w("AarohiCallTone", "Call tone unavailable", e)
    }
  }

  @Synchronized
  fun stopTone() {
    generator?.let {
      it.stopTone()
      it.release()
    }
    generator = null
  }
}
