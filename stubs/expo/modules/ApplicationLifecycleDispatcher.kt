/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher. No Expo module with application listeners is
 * linked here.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var created: Application? = null
    private set

  fun onApplicationCreate(application: Application) {
    created = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
