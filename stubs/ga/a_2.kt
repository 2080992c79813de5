/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher (compiled name ga.a_2): b() onApplicationCreate,
 * c() onConfigurationChanged. No Expo module with application listeners is linked here.
 */
package ga

import android.app.Application
import android.content.res.Configuration

object a_2 {
  var created: Application? = null
    private set

  fun b(application: Application) {
    created = application
  }

  fun c(application: Application, newConfig: Configuration) {}
}
