/*
 * Robolectric tests of the AarohiAppState native module as JS drives it. DeviceTelecom shadows
 * Telecom, and CallTestSupport (t) sends call pushes, runs started services and hands out Telecom
 * calls. The tests cover the package's registration and app-level methods, clearing an
 * incoming-call alert, and the phone number hint promise across activity results. They also cover
 * answering, ending and routing a call, and call pushes that arrive while Telecom still holds a
 * call.
 */
package com.gf.aarohi.chat.notifications

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.provider.Settings
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.view.WindowManager
import app.aarohi.notify.AarohiPackage
import app.aarohi.notify.AlarmRinger
import app.aarohi.notify.AppStateStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceTelecom::class])
class AarohiAppStateModuleTest {
  private val t = CallTestSupport()
  private val react = ReactApplicationContext(t.app)
  /**
   * The package must create exactly one native module, and it must be this module.
   */
  private val module = AarohiPackage().createNativeModules(react).single() as AarohiAppStateModule

  /**
   * Records a resolution; any reject fails the test, so every outcome checked here, a missing
   * number included, arrives through resolve.
   */
  private class Answer : Promise {
    var settled = false
    var value: Any? = null

    override fun resolve(value: Any?) {
      settled = true
      this.value = value
    }

    override fun reject(code: String, message: String?) = throw AssertionError(code)
  }

  @Test
  fun packageHandsJsTheModuleAndItsAppMethods() {
    assertEquals("AarohiAppState", module.getName())
    assertTrue(AarohiPackage().createViewManagers(react).isEmpty())

    // Only the type of the answer is checked, not its value.
    val canUse = Answer().also { module.canUseFullScreenIntent(it) }
    assertTrue(canUse.value is Boolean)
    module.openFullScreenIntentSettings()
    val settings = shadowOf(t.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    assertEquals("package:com.gf.aarohi.chat", settings.dataString)

    module.setForegroundActive(true)
    assertTrue(AppStateStore.isForeground(t.app))
    module.setForegroundActive(false)
    assertFalse(AppStateStore.isForeground(t.app))

    module.startOutgoingCall()
    val service = t.runStartedService()
    // The outgoing-call service shows its foreground notification under id 41005, the same id a
    // refused incoming-call service uses below.
    assertEquals(41005, shadowOf(service.get()).lastForegroundNotificationId)
    module.stopOutgoingCall()
    assertNotNull(shadowOf(t.app).nextStoppedService)

    module.startDefaultCallTone()
    assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().last().type())
    module.stopDefaultCallTone()
    AlarmRinger.startAlarm(t.app)
    // stopIncomingCallTone also silences a ringer started through AlarmRinger.
    module.stopIncomingCallTone()
    assertFalse(t.ringing)
  }

  @Test
  fun stopIncomingCallAlertClearsRingerNotificationServiceAndLockScreenFlags() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    activity.setShowWhenLocked(true)
    activity.setTurnScreenOn(true)
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // The activity carries all three lock-screen settings and is the module's current activity, so
    // the alert's cleanup has something to clear.
    react.currentActivity = activity
    NotificationHelper.showIncomingCall(t.app, mapOf("sentAt" to "5"))
    assertTrue(t.ringing)

    module.stopIncomingCallAlert()
    ShadowLooper.idleMainLooper()
    assertFalse(t.ringing)
    assertNull(t.callNotification())
    assertNotNull(shadowOf(t.app).nextStoppedService)
    assertFalse(shadowOf(activity).showWhenLocked)
    assertFalse(shadowOf(activity).turnScreenOn)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Declining with no call left falls back to the same cleanup.
    NotificationHelper.showIncomingCall(t.app, mapOf("sentAt" to "6"))
    module.declineIncomingCall()
    assertFalse(t.ringing)
    assertNull(t.callNotification())
  }

  @Test
  fun phoneNumberHintResolvesTheNumberOrNull() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    react.currentActivity = activity
    // No Google Play services on this device: the picker's request fails and the promise gets null.
    val missing = Answer().also { module.showPhoneNumberHint(it) }
    t.waitFor { missing.settled }
    assertNull(missing.value)

    // The picker's result, as Play services returns it, read by the sign-in client while the request waits
    // (its failure reaches the main thread only when the test idles it).
    val first = Answer().also { module.showPhoneNumberHint(it) }
    // A request made while another waits resolves null at once and leaves the first one pending.
    val second = Answer().also { module.showPhoneNumberHint(it) }
    assertTrue(second.settled)
    assertNull(second.value)
    val picked = Intent().putExtra("phone_number_hint_result", "+919812345678")
    // The picked number goes into the result together with a success Status serialized under the
    // "status" extra.
    SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, picked, "status")
    react.onActivityResult(activity, 7381, Activity.RESULT_OK, picked)
    // A result under request code 7381 does not settle the waiting request; the one under 7382
    // does, with the number from the extra.
    assertFalse(first.settled)
    react.onActivityResult(activity, 7382, Activity.RESULT_OK, picked)
    assertEquals("+919812345678", first.value)

    val cancelled = Answer().also { module.showPhoneNumberHint(it) }
    // A cancelled result with no data resolves null instead of rejecting.
    react.onActivityResult(activity, 7382, Activity.RESULT_CANCELED, null)
    assertTrue(cancelled.settled)
    assertNull(cancelled.value)
  }

  @Test
  fun callMethodsDriveTheTelecomCallAndRouteAudio() {
    val audio = t.app.getSystemService(AudioManager::class.java)!!
    t.push("type" to "aarohi_call", "sentAt" to "7")
    val service = t.runStartedService()
    // Telecom's connection for the first push; its state and disconnect cause are checked below.
    val first = t.telecomAllowsCall(1)
    // A route asked for before the call has its endpoints is dropped, so JS asks again.
    t.waitFor {
      module.setIncomingCallAudioRoute("speaker")
      audio.isSpeakerphoneOn
    }
    module.setIncomingCallAudioRoute("earpiece")
    t.waitFor { !audio.isSpeakerphoneOn }
    // The car route turns the speakerphone on again, as speaker does.
    module.setIncomingCallAudioRoute("car")
    t.waitFor { audio.isSpeakerphoneOn }

    module.markIncomingCallActive()
    t.waitFor { first.state == Connection.STATE_ACTIVE }
    // Marking the call active also starts a service with the MARK_CALL_ACTIVE action.
    assertEquals("com.gf.aarohi.chat.action.MARK_CALL_ACTIVE", shadowOf(t.app).nextStartedService.action)
    module.endIncomingCall()
    t.waitFor { first.state == Connection.STATE_DISCONNECTED }
    // Ending the call from the app records a local disconnect.
    assertEquals(DisconnectCause.LOCAL, first.disconnectCause.code)

    t.push("type" to "aarohi_call", "sentAt" to "8")
    // The second push runs on the service instance that is already started.
    t.runStartedService(service)
    val second = t.telecomAllowsCall(2)
    module.answerIncomingCall()
    t.waitFor { second.state == Connection.STATE_ACTIVE }
    // Answering opens the app's incoming-call link with that push's sentAt and answer=1.
    assertEquals("aarohi://incoming-call?sentAt=8&answer=1", t.openedLink())
    module.declineIncomingCall()
    t.waitFor { second.state == Connection.STATE_DISCONNECTED }
    // Declining the answered call records it as rejected and stops the ringer.
    assertEquals(DisconnectCause.REJECTED, second.disconnectCause.code)
    assertFalse(t.ringing)
  }

  @Test
  fun callPushRefusedWhileTelecomHoldsACallLeavesTheRunningServiceOrStopsANewOne() {
    t.push("type" to "aarohi_call", "sentAt" to "9")
    val service = t.runStartedService()
    t.telecomAllowsCall(1)
    t.push("type" to "aarohi_call", "sentAt" to "10")
    // A push that arrives while Telecom holds call 1 leaves the running service going.
    assertFalse(shadowOf(t.runStartedService(service).get()).isStoppedBySelf)
    // JS stops the alert while Telecom still holds the call: the next push's service goes foreground, then stops.
    module.stopIncomingCallAlert()
    t.push("type" to "aarohi_call", "sentAt" to "11")
    // With the alert stopped but the call still held, this push starts a new service.
    val refused = shadowOf(t.runStartedService().get())
    module.endIncomingCall()
    // The refused service still went foreground under id 41005 before stopping itself.
    assertEquals(41005, refused.lastForegroundNotificationId)
    assertTrue(refused.isStoppedBySelf)
  }
}
