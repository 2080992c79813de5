/*
 * Stand-in for React Native's ReactActivity: the activity creates its delegate from
 * createReactActivityDelegate() and hands it the lifecycle; a back press the delegate leaves
 * unhandled goes to invokeDefaultOnBackPressed().
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class ReactActivity : Activity() {
  lateinit var reactDelegate: ReactActivityDelegate
    private set

  open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactDelegate = createReactActivityDelegate()
    reactDelegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    reactDelegate.onResume()
  }

  override fun onPause() {
    reactDelegate.onPause()
    super.onPause()
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactDelegate.onActivityResult(requestCode, resultCode, data)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (!reactDelegate.onBackPressed()) invokeDefaultOnBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
