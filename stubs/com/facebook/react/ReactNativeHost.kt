/*
 * Stand-in for React Native's ReactNativeHost: what the app tells the host, its packages, JS entry
 * module, developer support and new-architecture flag.
 */
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  abstract fun getJSMainModuleName(): String

  abstract fun getUseDeveloperSupport(): Boolean

  open val isNewArchEnabled: Boolean
    get() = false
}
