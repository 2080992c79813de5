/*
 * Stand-in for Expo's ReactNativeHostWrapper (compiled name ga.o_2): hands on what the wrapped host
 * says; f.a(context, host) creates the process's one ReactHost.
 */
package ga

import android.app.Application
import android.content.Context
import com.facebook.react.O_2
import com.facebook.react.z_2

class o_2(application: Application, private val host: O_2) : O_2(application) {
  override fun getPackages(): List<Any> = host.getPackages()

  override fun getJSMainModuleName(): String = host.getJSMainModuleName()

  override fun f(): Boolean = host.f()

  override fun j(): Boolean = host.j()

  companion object f {
    private var reactHost: z_2? = null

    @Synchronized
    fun a(context: Context, host: O_2): z_2 = reactHost ?: z_2(context, host).also { reactHost = it }
  }
}
