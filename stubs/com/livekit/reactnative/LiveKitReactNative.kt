/* Stand-in for LiveKit's React Native entry point: setup() records the audio type calls will use. */
package com.livekit.reactnative

import android.app.Application
import com.livekit.reactnative.audio.AudioType

object LiveKitReactNative {
  var audioType: AudioType? = null
    private set

  fun setup(application: Application, audioType: AudioType) {
    this.audioType = audioType
  }
}
