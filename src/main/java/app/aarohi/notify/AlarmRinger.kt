/*
 * Rings for an incoming call: the call notification channel is silent, so this is the only audible
 * ring. It loops the default ringtone on the ringtone stream and vibrates in a repeating pattern
 * until stop(). stop() may be called from any thread, any number of times, with nothing ringing.
 */
package app.aarohi.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

object AlarmRinger {
  private val vibrationPattern = longArrayOf(0, 1000, 1000)
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null

  @Synchronized
  fun startAlarm(context: Context) {
    if (player != null || vibrator != null) return
    val appContext = context.applicationContext
    // A ringtone that cannot be played leaves the vibration on its own.
    try {
      player = MediaPlayer().apply {
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
        setDataSource(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        isLooping = true
        prepare()
        start()
      }
    } catch (e: Exception) {
      Log.w("AarohiRinger", "Ringtone unavailable; vibrating only", e)
      player?.release()
      player = null
    }
    vibrator = vibratorOf(appContext)?.also {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        it.vibrate(VibrationEffect.createWaveform(vibrationPattern, 0))
      } else {
        @Suppress("DEPRECATION")
        it.vibrate(vibrationPattern, 0)
      }
    }
  }

  @Synchronized
  fun stop(context: Context) {
    player?.let {
      try {
        it.stop()
      } catch (_: IllegalStateException) {
      }
      it.release()
    }
    player = null
    vibrator?.cancel()
    vibrator = null
  }

  private fun vibratorOf(context: Context): Vibrator? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      }
}
