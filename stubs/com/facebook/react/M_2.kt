/* Stand-in for React Native's ReactNativeApplicationEntryPoint (compiled name M_2): a() loadReactNative. */
package com.facebook.react

import android.content.Context

object M_2 {
  var loaded = false
    private set

  fun a(context: Context) {
    loaded = true
  }
}
