/* Stand-in for unknown outside code that MainActivity calls first; it does nothing here. */
package dpmods.yt.tg.Dialog

import android.app.Activity

object DPDialog {
  fun dpmods(activity: Activity) {}
}
