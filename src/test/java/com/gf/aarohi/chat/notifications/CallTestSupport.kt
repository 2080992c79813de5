package com.gf.aarohi.chat.notifications

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.VibratorManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf

/** Delivers pushes and service starts as Android would, and waits for the call's Telecom side. */
class CallTestSupport {
  val app: Application = RuntimeEnvironment.getApplication()
  val notifications: NotificationManager = app.getSystemService(NotificationManager::class.java)!!

  init {
    DeviceTelecom.calls.clear()
    // Pushes arrive with the app in the background (Robolectric reports its process as foreground).
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(ActivityManager.RunningAppProcessInfo().apply {
          processName = app.packageName
          importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
  }

  val ringing: Boolean
    get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating

  /** Play services hands a high-priority push to Firebase's receiver; Android runs the messaging service it starts. */
  fun push(vararg data: Pair<String, String>) {
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
    data.forEach { intent.putExtra(it.first, it.second) }
    app.sendBroadcast(intent)
    var started: Intent? = null
    waitFor { shadowOf(app).nextStartedService.also { started = it } != null }
    val service = Robolectric.buildService(AarohiFirebaseMessagingService::class.java, started).create().startCommand(0, 1).get()
    waitFor { shadowOf(service).isStoppedBySelf }
    ShadowLooper.idleMainLooper()
  }

  /** Runs the next service start the app asked for, in [running] when the service already runs. */
  fun runStartedService(
      running: ServiceController<AarohiCallForegroundService>? = null
  ): ServiceController<AarohiCallForegroundService> {
    val intent = shadowOf(app).nextStartedService
    val service = running ?: Robolectric.buildService(AarohiCallForegroundService::class.java, intent).create()
    return service.withIntent(intent).startCommand(0, 1).also { ShadowLooper.idleMainLooper() }
  }

  /** Telecom lets the app's [count]th incoming call through and returns its Telecom side. */
  fun telecomAllowsCall(count: Int): TelecomCall {
    waitFor { DeviceTelecom.calls.size == count }
    return DeviceTelecom.calls[count - 1].also { it.allow() }
  }

  fun telecomRefusesCall(count: Int) {
    waitFor { DeviceTelecom.calls.size == count }
    DeviceTelecom.calls[count - 1].refuse()
  }

  fun callIntent(extra: String): PendingIntent =
      notifications.activeNotifications.single { it.id == 41005 }.notification.extras
          .getParcelable(extra, PendingIntent::class.java)!!

  fun callNotification(): Notification? = notifications.activeNotifications.firstOrNull { it.id == 41005 }?.notification

  fun openedLink(): String? = shadowOf(app).nextStartedActivity?.dataString

  fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      ShadowLooper.idleMainLooper()
      Thread.sleep(5)
    }
  }
}
