/*
 * Exposes call and app-state controls to JavaScript as the native module "AarohiAppState". Most
 * methods forward directly to TelecomCallManager, AarohiCallForegroundService, AlarmRinger,
 * CallTone or AppStateStore. The only asynchronous flow is the phone number hint.
 * showPhoneNumberHint stores its promise in pendingPromise and launches a picker, and the activity
 * listener registered in init settles that promise when a result with the matching request code
 * returns. Every failure path resolves with null rather than rejecting.
 */
package com.gf.aarohi.chat.notifications

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import app.aarohi.notify.AlarmRinger
import app.aarohi.notify.AppStateStore
import notify.CallTone

@ReactModule(name = AarohiAppStateModule.NAME)
class AarohiAppStateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val NAME = "AarohiAppState"
    /**
     * Separates the hint picker's result from any other activity result delivered to this
     * listener.
     */
    private const val REQUEST_CODE_PHONE_NUMBER_HINT = 7382
  }

  /**
   * Holds at most one unsettled hint request. It is cleared before every resolve, so each promise
   * is settled exactly once.
   */
  private var pendingPromise: Promise? = null

  private val activityEventListener =
      object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
          if (requestCode != REQUEST_CODE_PHONE_NUMBER_HINT) {
            return
          }

          // Takes the promise and clears it first, so a second result for the same code finds null
          // and returns.
          val promise = pendingPromise
          pendingPromise = null
          if (promise == null) {
            return
          }

          // A cancelled picker or a missing result intent resolves with null.
          if (resultCode != Activity.RESULT_OK || intent == null) {
            promise.resolve(null)
            return
          }

          try {
            // Any exception while extracting the number from the result is reported as null.
            val phoneNumber = Identity.getSignInClient(reactApplicationContext).getPhoneNumberFromIntent(intent)
            promise.resolve(phoneNumber)
          } catch (_: Exception) {
            promise.resolve(null)
          }
        }
      }

  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun answerIncomingCall() {
    TelecomCallManager.answer(reactApplicationContext)
  }

  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    // Below API 34 there is no permission to check, so the method always resolves true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      promise.resolve(true)
      return
    }

    val manager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    promise.resolve(manager.canUseFullScreenIntent())
  }

  @ReactMethod
  fun declineIncomingCall() {
    // Tears down the local alert only when Telecom did not handle the rejection itself.
    if (!TelecomCallManager.rejectCall(reactApplicationContext)) {
      stopIncomingCallAlert()
    }
  }

  @ReactMethod
  fun endIncomingCall() {
    TelecomCallManager.hangUp(reactApplicationContext)
  }

  @ReactMethod
  fun markIncomingCallActive() {
    TelecomCallManager.setCallActive(reactApplicationContext)
  }

  @ReactMethod
  fun openFullScreenIntentSettings() {
    // The settings screen exists only from API 34; on earlier versions the call does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return
    }

    val intent =
        Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${reactApplicationContext.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactApplicationContext.startActivity(intent)
  }

  @ReactMethod
  fun setForegroundActive(active: Boolean) {
    AppStateStore.setForeground(reactApplicationContext, active)
  }

  @ReactMethod
  fun setIncomingCallAudioRoute(route: String) {
    TelecomCallManager.setAudioRoute(route)
  }

  @ReactMethod
  fun showPhoneNumberHint(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    // A request made while another is pending resolves null at once and leaves the first request
    // untouched.
    if (activity == null || pendingPromise != null) {
      promise.resolve(null)
      return
    }

    pendingPromise = promise
    val request = GetPhoneNumberHintIntentRequest.builder().build()
    // On success, the returned intent sender is launched through the activity. If the sender
    // throws, or the failure listener fires, pendingPromise is cleared and the promise resolves
    // null.
    Identity
        .getSignInClient(activity)
        .getPhoneNumberHintIntent(request)
        .addOnSuccessListener { result ->
          try {
            activity.startIntentSenderForResult(
                result.intentSender,
                REQUEST_CODE_PHONE_NUMBER_HINT,
                null,
                0,
                0,
                0)
          } catch (_: IntentSender.SendIntentException) {
            pendingPromise = null
            promise.resolve(null)
          }
        }
        .addOnFailureListener {
          pendingPromise = null
          promise.resolve(null)
        }
  }

  @ReactMethod
  fun startOutgoingCall() {
    AarohiCallForegroundService.startOutgoingCall(reactApplicationContext)
  }

  @ReactMethod
  fun startDefaultCallTone() {
    CallTone.startTone()
  }

  @ReactMethod
  fun stopIncomingCallAlert() {
    // Stops the ringer, the call notification and the foreground service. It then reverses, on the
    // UI thread, the window changes made by MainActivity for incoming calls.
    AlarmRinger.stop(reactApplicationContext)
    NotificationHelper.cancelCallNotification(reactApplicationContext)
    AarohiCallForegroundService.stopCallService(reactApplicationContext)

    val activity = reactApplicationContext.currentActivity
    activity?.runOnUiThread {
      // Reads the current activity again because it may have changed before the runnable runs.
      val currentActivity = reactApplicationContext.currentActivity ?: return@runOnUiThread
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        currentActivity.setShowWhenLocked(false)
        currentActivity.setTurnScreenOn(false)
      } else {
        currentActivity.window.clearFlags(
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
      }
      currentActivity.window.clearFlags(
          android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  @ReactMethod
  fun stopOutgoingCall() {
    AarohiCallForegroundService.stopCallService(reactApplicationContext)
  }

  @ReactMethod
  fun stopDefaultCallTone() {
    // Stops both the default tone and the alarm ringer, whichever one is playing.
    CallTone.stopTone()
    AlarmRinger.stop(reactApplicationContext)
  }

  @ReactMethod
  fun stopIncomingCallTone() {
    AlarmRinger.stop(reactApplicationContext)
  }
}
