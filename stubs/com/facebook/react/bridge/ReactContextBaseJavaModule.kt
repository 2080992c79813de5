/* Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context. */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  val reactApplicationContext: ReactApplicationContext
    get() = reactContext
}
