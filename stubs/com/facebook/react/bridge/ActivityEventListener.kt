/* Stand-in for React Native's ActivityEventListener and its empty base class. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?)

  fun onNewIntent(intent: Intent)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {}

  override fun onNewIntent(intent: Intent) {}
}
