/*
 * Stand-in for React Native's ReactPackage: a package hands its native modules and view managers to
 * the host. react-android is served (0.87.1, as its -release AAR),
 * but its host runs JS through Android-only native libraries that the JVM under Robolectric cannot load.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<Any>
}
