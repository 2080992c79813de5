/*
 * The React Native package that MainApplication adds to the host: it hands JS the native module
 * "AarohiAppState" and no view managers.
 */
package app.aarohi.notify

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.gf.aarohi.chat.notifications.AarohiAppStateModule

class AarohiPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(AarohiAppStateModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<Any> = emptyList()
}
