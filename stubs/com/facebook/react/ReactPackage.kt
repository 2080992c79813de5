/*
 * Stand-in for React Native's ReactPackage (React Native is not served at a usable version): a
 * package hands its native modules and view managers to the host.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<Any>
}
