/* Stand-in for LiveKit's React Native AudioType: the audio attributes a call uses. */
package com.livekit.reactnative.audio

import android.media.AudioAttributes
import android.media.AudioManager

sealed class AudioType(val audioMode: Int, val audioAttributesUsageType: Int) {
  class CommunicationAudioType :
      AudioType(AudioManager.MODE_IN_COMMUNICATION, AudioAttributes.USAGE_VOICE_COMMUNICATION)
}
