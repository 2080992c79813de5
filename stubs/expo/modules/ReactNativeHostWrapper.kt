/*
 * Stand-in for Expo's ReactNativeHostWrapper: hands on what the wrapped host says;
 * createReactHost(context, host) creates the process's one ReactHost.
 */
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  override fun getPackages(): List<ReactPackage> = host.getPackages()

  override fun getJSMainModuleName(): String = host.getJSMainModuleName()

  /**
   * This always gives the wrapped host's answer; Expo's wrapper lets its modules' host handlers
   * answer first.
   */
  override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

  override val isNewArchEnabled: Boolean
    get() = host.isNewArchEnabled

  companion object {
    private var reactHost: ReactHost? = null

    @Synchronized
    fun createReactHost(context: Context, host: ReactNativeHost): ReactHost =
        reactHost ?: ReactHost(context, host).also { reactHost = it }
  }
}
