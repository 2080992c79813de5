/* Stand-in for Expo's splash-screen registration (compiled name fc.d_2): k(activity) registers the activity. */
package fc

import android.app.Activity

object d_2 {
  fun k(activity: Activity) {}
}
