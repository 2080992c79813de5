/*
 * Stand-in for React Native's ReactHost. No JS engine runs here: the host builds
 * the React context and creates the native modules of every ReactPackage that the app's host hands
 * out, tells them which activity is in front and passes activity results on to them.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(context: Context, private val host: ReactNativeHost) {
  val reactContext = ReactApplicationContext(context)

  val nativeModules: Map<String, NativeModule> by lazy {
    host.getPackages()
        .flatMap { it.createNativeModules(reactContext) }
        .associateBy { it.getName() }
  }

  fun onHostResume(activity: Activity) {
    nativeModules
    reactContext.currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    reactContext.onActivityResult(activity, requestCode, resultCode, data)
  }
}
