/*
 * Sets up the app process. The host wraps the React Native host with the package list, the JS
 * entry module and a new-architecture flag. onCreate then initialises the release level, LiveKit
 * audio and the remaining libraries, in order and after super. Configuration changes are forwarded
 * to a_2.c after the framework handles them.
 */
package com.gf.aarohi.chat

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.M_2
import com.facebook.react.O_2
import com.facebook.react.defaults.d_2
import com.facebook.react.j_2
import com.facebook.react.w_2
import com.facebook.react.z_2
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType
import ga.a_2
import ga.o_2
import j5.e_2
import app.aarohi.notify.AarohiPackage

open class MainApplication : Application(), w_2 {

  private val reactNativeHost: O_2 =
      o_2(
          this,
          object : d_2(this) {
            private val newArchEnabled = true

            override fun getPackages(): List<Any> {
              // Extends the list from j_2 with AarohiPackage, so the native modules it registers
              // can be reached from JavaScript.
              return j_2(this).a().apply {
                add(AarohiPackage())
              }
            }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun f(): Boolean = false

            // Always true, because newArchEnabled is a fixed field.
            override fun j(): Boolean = newArchEnabled
          })

  override fun a(): O_2 = reactNativeHost

  override fun b(): z_2 = o_2.f.a(applicationContext, a())

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // Parses "STABLE" into the e_2 enum. If valueOf throws IllegalArgumentException, the catch
    // supplies e_2.STABLE, so the setting is always the stable constant.
    com.facebook.react.defaults.a_2.e(
        try {
          e_2.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          e_2.STABLE
        })
    // Configures LiveKit for communication-type audio before the other library setup runs.
    LiveKitReactNative.setup(this, AudioType.CommunicationAudioType())
    M_2.a(this)
    a_2.b(this)
  }
}
