/*
 * Stand-in for React Native's ReactNativeHost (compiled name O_2): what the app tells the host, its
 * packages, JS entry module, developer support (f) and new-architecture flag (j).
 */
package com.facebook.react

import android.app.Application

abstract class O_2(val application: Application) {
  abstract fun getPackages(): List<Any>

  abstract fun getJSMainModuleName(): String

  abstract fun f(): Boolean

  open fun j(): Boolean = false
}
