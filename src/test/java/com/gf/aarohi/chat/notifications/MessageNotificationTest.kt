/*
 * Checks chat message pushes, which post a MessagingStyle notification tagged aarohi_chat with id
 * 41001 while the app is in the background. That notification is built from a stored history,
 * which a Reply action also extends. texts() reads the notification back through
 * NotificationCompat's MessagingStyle, so the tests compare message texts in order. The history
 * lives in the aarohi_chat_notifications preferences under messages, and one test seeds it there
 * directly.
 */
package com.gf.aarohi.chat.notifications

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.aarohi.notify.AppStateStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MessageNotificationTest {
  private val t = CallTestSupport()

  private fun chat(): Notification? = t.notifications.activeNotifications
      .firstOrNull { it.tag == "aarohi_chat" && it.id == 41001 }?.notification

  private fun texts(): List<String> =
      NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chat()!!)!!.messages.map { it.text.toString() }

  @Test
  fun messagePushInTheBackgroundPostsTheConversation() {
    // turnMessages is a JSON array of bubbles, and each bubble's text becomes its own message, in
    // array order.
    val bubbles = JSONArray().put(JSONObject().put("text", "Hello")).put(JSONObject().put("text", "How are you?"))
    t.push("type" to "aarohi_message", "turnMessages" to bubbles.toString(), "turnId" to "t1")
    assertEquals(listOf("Hello", "How are you?"), texts())

    t.notifications.cancelAll()
    // While AppStateStore reports the app in the foreground, a message push posts nothing. The
    // flag is set back before the assertion so it does not carry into other tests.
    AppStateStore.setForeground(t.app, true)
    t.push("type" to "aarohi_message", "text" to "unseen")
    AppStateStore.setForeground(t.app, false)
    assertNull(chat())
  }

  @Test
  fun historyMergesByIdKeepsTheTenNewestAndDropsHistoryOlderThan30Minutes() {
    // The seeded entry is 31 minutes old, past the 30-minute limit, so the first post must not
    // show it.
    val stale = JSONObject().put("id", "old").put("text", "stale")
        .put("timestamp", System.currentTimeMillis() - 31 * 60_000L)
    t.app.getSharedPreferences("aarohi_chat_notifications", Context.MODE_PRIVATE).edit()
        .putString("messages", JSONArray().put(stale).toString()).commit()
    t.push("type" to "aarohi_message", "text" to "first", "messageId" to "m1")
    assertEquals(listOf("first"), texts())

    // A second push with the same messageId, m1, replaces the earlier text instead of adding a
    // message.
    t.push("type" to "aarohi_message", "text" to "first, edited", "messageId" to "m1")
    assertEquals(listOf("first, edited"), texts())

    for (i in 1..10) {
      // The sleep keeps the pushes' times apart. After n1 to n10 the history holds eleven
      // messages, and keeping the ten newest drops the edited m1.
      Thread.sleep(2)
      t.push("type" to "aarohi_message", "text" to "n$i", "messageId" to "n$i")
    }
    assertEquals((1..10).map { "n$it" }, texts())
  }

  @Test
  fun inlineReplyIsStoredRepostedAndOpensTheApp() {
    t.push("type" to "aarohi_message", "text" to "Hi there", "messageId" to "a1")
    val reply = chat()!!.actions.single { it.title == "Reply" }

    fun send(text: String) {
      val fillIn = Intent()
      // The text is filled in under the RemoteInput key aarohi_reply_text, the way the system
      // returns an inline reply.
      RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn, Bundle().apply { putCharSequence("aarohi_reply_text", text) })
      reply.actionIntent.send(t.app, 0, fillIn)
      ShadowLooper.idleMainLooper()
    }

    // Spaces around the reply are trimmed before it is stored and reposted. The remaining text
    // goes into the reply link with its spaces encoded as %20.
    send("  On my way ")
    assertEquals(listOf("Hi there", "On my way"), texts())
    assertEquals("On my way", chat()!!.extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)!![0])
    assertEquals("aarohi://notification-reply?text=On%20my%20way", t.openedLink())

    // A reply of only spaces trims to nothing, so no message is added and no activity starts.
    send("   ")
    assertEquals(listOf("Hi there", "On my way"), texts())
    assertNull(shadowOf(t.app).nextStartedActivity)
  }
}
