/* Stand-in for Expo's splash-screen registration: registerOnActivity(activity) registers the activity. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
