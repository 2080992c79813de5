/*
 * Sets up the app process. The host wraps the React Native host with the package list, the JS
 * entry module and a new-architecture flag. onCreate then initialises the release level, LiveKit
 * audio and the remaining libraries, in order and after super. Configuration changes are forwarded
 * to ApplicationLifecycleDispatcher.onConfigurationChanged after the framework handles them.
 */
package com.gf.aarohi.chat

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import app.aarohi.notify.AarohiPackage

open class MainApplication : Application(), ReactApplication {

  private val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            private val newArchEnabled = true

            override fun getPackages(): List<ReactPackage> {
              // Extends the package list with AarohiPackage, so the native modules it registers
              // can be reached from JavaScript.
              return PackageList(this).packages.apply {
                add(AarohiPackage())
              }
            }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getUseDeveloperSupport(): Boolean = false

            // Always true, because newArchEnabled is a fixed field.
            override val isNewArchEnabled: Boolean = newArchEnabled
          })

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

  override fun getReactHost(): ReactHost =
      ReactNativeHostWrapper.createReactHost(applicationContext, getReactNativeHost())

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // Parses "STABLE" into the ReleaseLevel enum. If valueOf throws IllegalArgumentException, the
    // catch supplies ReleaseLevel.STABLE, so the setting is always the stable constant.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    // Configures LiveKit for communication-type audio before the other library setup runs.
    LiveKitReactNative.setup(this, AudioType.CommunicationAudioType())
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
