/*
 * Robolectric tests of start-up: the application and MainActivity come up with the React and Expo
 * entry points ready, and only an aarohi incoming-call link makes MainActivity show over the lock
 * screen.
 */
package com.gf.aarohi.chat

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import com.livekit.reactnative.LiveKitReactNative
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README's start command: the app process comes up, then its main screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsAndMainActivityComesUp() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // Checks state the application's start leaves behind: a stable release level, a chosen LiveKit
    // audio type, a loaded React entry point, and Expo's lifecycle dispatcher holding this
    // application.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(LiveKitReactNative.audioType != null && ReactNativeApplicationEntryPoint.loaded)
    assertEquals(app, ApplicationLifecycleDispatcher.created)

    // setup() runs create, start and resume, so the activity is fully up when inspected.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val delegate = activity.reactDelegate as ReactActivityDelegateWrapper
    assertEquals("main", delegate.mainComponentName)
    val modules = app.getReactHost().nativeModules.keys
    // Prints the started classes, component and module names for whoever runs the test; nothing
    // asserts on them.
    println("Started ${app.javaClass.name}; ${activity.javaClass.simpleName} runs component " +
        "'${delegate.mainComponentName}' with native modules $modules")

    @Suppress("DEPRECATION") activity.onBackPressed()
    // Finishing on back shows the activity does not keep itself alive on a back press.
    assertTrue(activity.isFinishing)
  }

  @Test
  fun callDeepLinkSetsLockScreenFlagsAndOtherSchemesDoNot() {
    val call = Intent(Intent.ACTION_VIEW, Uri.parse("aarohi://incoming-call?sentAt=1"))
    val activity = Robolectric.buildActivity(MainActivity::class.java, call).setup().get()
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    // The call link also keeps the screen on.
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

    // The same host and query under https set none of the flags, so the scheme decides.
    val other = Intent(Intent.ACTION_VIEW, Uri.parse("https://incoming-call?sentAt=1"))
    val controller = Robolectric.buildActivity(MainActivity::class.java, other).setup()
    val plain = controller.get()
    assertFalse(shadowOf(plain).showWhenLocked || shadowOf(plain).turnScreenOn)
    assertTrue(plain.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)

    // A call link delivered to the already running plain activity turns on lock-screen display and
    // becomes its intent.
    controller.newIntent(call)
    assertTrue(shadowOf(plain).showWhenLocked)
    assertEquals(call, plain.intent)
  }
}
