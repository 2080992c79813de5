/*
 * Stand-in for React Native's ReactActivityDelegate: runs the named main
 * component of the application's ReactHost in its activity.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  open val reactHost: ReactHost?
    get() = (activity?.application as? ReactApplication)?.getReactHost()

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost?.nativeModules
  }

  open fun onResume() {
    activity?.let { reactHost?.onHostResume(it) }
  }

  open fun onPause() {
    activity?.let { reactHost?.onHostPause(it) }
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activity?.let { reactHost?.onActivityResult(it, requestCode, resultCode, data) }
  }

  /** True when JS handled the back press; no JS runs here, so the activity's default runs. */
  open fun onBackPressed(): Boolean = false
}
