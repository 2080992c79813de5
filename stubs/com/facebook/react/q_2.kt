/*
 * Stand-in for React Native's ReactActivity (compiled name q_2): the activity creates its delegate
 * from C() and hands it the lifecycle; a back press the delegate leaves unhandled goes to a()
 * (invokeDefaultOnBackPressed).
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class q_2 : Activity() {
  lateinit var reactDelegate: u_2
    private set

  open fun C(): u_2 = u_2(this, null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactDelegate = C()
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
    if (!reactDelegate.onBackPressed()) a()
  }

  open fun a() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
