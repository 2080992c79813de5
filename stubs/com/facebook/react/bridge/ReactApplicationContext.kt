/*
 * Stand-in for React Native's ReactApplicationContext: the application context that native modules
 * get, with the host's current activity and the activity-result listeners the host calls.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

open class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext ?: base) {
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  /** The activity the host runs in, set by the host while one is resumed. */
  var currentActivity: Activity? = null

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.remove(listener)
  }

  /** Called by the host when its activity gets a result. */
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}
