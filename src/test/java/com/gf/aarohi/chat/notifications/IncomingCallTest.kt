/*
 * Tests the incoming-call path under Robolectric, from the push to the end of the call. Each test
 * delivers a call push through CallTestSupport, runs the foreground service start that push asks
 * for, and then plays Telecom's side through the TelecomCall that DeviceTelecom records. The
 * checks cover ringing (the default vibrator), the call notification with id 41005 and its answer,
 * decline and hang-up intents, the link the app opens, the call's Telecom state and disconnect
 * cause, and the service stopping.
 */
package com.gf.aarohi.chat.notifications

import android.app.Notification
import android.telecom.Connection
import android.telecom.DisconnectCause
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceTelecom::class])
class IncomingCallTest {
  /**
   * Its init clears DeviceTelecom.calls and marks the app's process as cached, so each test counts
   * calls from 1 and pushes are handled as if the app were in the background.
   */
  private val t = CallTestSupport()

  @Test
  fun callPushRingsAndIsRejectedAfter45SecondsUnanswered() {
    t.push("type" to "aarohi_call", "sentAt" to "100", "inviteId" to "inv1")
    val service = t.runStartedService()
    // Waits until exactly one call has been added through addCall. It then hands the app a
    // CallControl and puts the call in STATE_RINGING on the earpiece.
    val call = t.telecomAllowsCall(1)

    assertEquals(41005, shadowOf(service.get()).lastForegroundNotificationId)
    assertEquals(Connection.STATE_RINGING, call.state)
    assertTrue(t.ringing)
    val notification = t.callNotification()!!
    assertEquals(Notification.CATEGORY_CALL, notification.category)
    assertNotNull(t.callIntent(Notification.EXTRA_ANSWER_INTENT))
    assertNotNull(t.callIntent(Notification.EXTRA_DECLINE_INTENT))

    // Moving the main looper 45 seconds ahead lets the unanswered call time out. The app then ends
    // the call through the binder's disconnect with cause REJECTED.
    ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
    t.waitFor { call.state == Connection.STATE_DISCONNECTED }
    assertEquals(DisconnectCause.REJECTED, call.disconnectCause.code)
    assertFalse(t.ringing)
    assertNull(t.callNotification())
    // A non-null nextStoppedService shows that the app stopped a service after the call ended.
    assertNotNull(shadowOf(t.app).nextStoppedService)
  }

  @Test
  fun callRefusedByTelecomStillStopsRingingAfter45Seconds() {
    t.push("type" to "aarohi_call", "sentAt" to "150")
    t.runStartedService()
    // addCall fails with a CallException here, so the app has no Telecom call, yet ringing must
    // still start and still time out.
    t.telecomRefusesCall(1)
    // The refused call leaves the call slot: no call takes an audio route any more.
    t.waitFor { !TelecomCallManager.setAudioRoute("speaker") }
    assertTrue(t.ringing)

    ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
    assertFalse(t.ringing)
    assertNull(t.callNotification())
    assertNotNull(shadowOf(t.app).nextStoppedService)
  }

  @Test
  fun declineAnswerAndEndFromTheNotification() {
    t.push("type" to "aarohi_call", "sentAt" to "200")
    t.runStartedService()
    val declined = t.telecomAllowsCall(1)
    // Declining from the notification ends the call with REJECTED, the same cause as the timeout.
    t.callIntent(Notification.EXTRA_DECLINE_INTENT).send()
    t.waitFor { declined.state == Connection.STATE_DISCONNECTED }
    assertEquals(DisconnectCause.REJECTED, declined.disconnectCause.code)
    assertFalse(t.ringing)
    assertNull(t.callNotification())
    assertNotNull(shadowOf(t.app).nextStoppedService)

    t.push("type" to "aarohi_call", "sentAt" to "300", "inviteId" to "inv3")
    val service = t.runStartedService()
    // The count is 2 because DeviceTelecom.calls still holds the declined call, so the new call is
    // the second entry.
    val answered = t.telecomAllowsCall(2)
    t.callIntent(Notification.EXTRA_ANSWER_INTENT).send()
    ShadowLooper.idleMainLooper()
    // Answering makes the app ask for another service start; passing the running controller
    // delivers that intent to the same service instance.
    t.runStartedService(service)
    t.waitFor { answered.state == Connection.STATE_ACTIVE }
    assertFalse(t.ringing)
    // The link carries the push's sentAt and inviteId plus answer=1: sentAt 300 and inviteId inv3
    // give this URL.
    assertEquals("aarohi://incoming-call?sentAt=300&answer=1&inviteId=inv3", t.openedLink())
    assertEquals("Ongoing call", t.callNotification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    t.callIntent(Notification.EXTRA_HANG_UP_INTENT).send()
    t.waitFor { answered.state == Connection.STATE_DISCONNECTED }
    // A hang-up ends with LOCAL, whereas a decline ends with REJECTED.
    assertEquals(DisconnectCause.LOCAL, answered.disconnectCause.code)
    assertEquals("aarohi://incoming-call?sentAt=300&end=1&inviteId=inv3", t.openedLink())
    assertNull(t.callNotification())
    assertNotNull(shadowOf(t.app).nextStoppedService)
  }

  @Test
  fun answerAndEndFromTelecom() {
    t.push("type" to "aarohi_call", "sentAt" to "400", "inviteId" to "inv4")
    val service = t.runStartedService()
    val call = t.telecomAllowsCall(1)
    // answerFromTelecom calls the app's onAnswer, and the call becomes ACTIVE only if the app
    // reports true to the consumer.
    call.answerFromTelecom()
    t.waitFor { call.state == Connection.STATE_ACTIVE }
    t.runStartedService(service)
    assertFalse(t.ringing)
    assertEquals("aarohi://incoming-call?sentAt=400&answer=1&inviteId=inv4", t.openedLink())
    assertEquals("Ongoing call", t.callNotification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    // onDisconnect gets cause LOCAL, and the state becomes DISCONNECTED only when the app accepts
    // it.
    call.endFromTelecom()
    t.waitFor { call.state == Connection.STATE_DISCONNECTED }
    assertEquals("aarohi://incoming-call?sentAt=400&end=1&inviteId=inv4", t.openedLink())
    assertNull(t.callNotification())
    assertNotNull(shadowOf(t.app).nextStoppedService)
  }

  @Test
  fun pushTypeIsReadFromTypeCategoryIdOrCategoryIdentifier() {
    t.push("categoryId" to "aarohi_call", "sentAt" to "1")
    // push already took the messaging service's start from the queue, so this is the call service
    // start that the categoryId push asked for.
    assertEquals("com.gf.aarohi.chat.action.START_INCOMING_CALL", shadowOf(t.app).nextStartedService.action)
    t.push("categoryIdentifier" to "aarohi_call", "sentAt" to "2")
    assertEquals("2", shadowOf(t.app).nextStartedService.getStringExtra("sentAt"))
    // A push with another type and a push with no type start no service, and neither posts a
    // notification.
    t.push("type" to "aarohi_other", "text" to "hi")
    t.push("text" to "hi")
    assertNull(shadowOf(t.app).nextStartedService)
    assertTrue(t.notifications.activeNotifications.isEmpty())
  }
}
