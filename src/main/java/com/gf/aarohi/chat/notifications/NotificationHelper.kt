/*
 * Builds and posts the app's call and chat notifications and keeps a short rolling chat history in
 * SharedPreferences for them. Incoming call pushes go first to AarohiCallForegroundService, and
 * only when it declines them does a CallStyle notification with answer and decline broadcasts get
 * posted. Message pushes are parsed into NotificationMessage items, merged by id with the stored
 * history, trimmed to the newest ten and rendered as one MessagingStyle notification that is
 * replaced on every update. recordUserReply appends the user's text to the same history, reposts
 * the notification with it and opens the app through a deep link. Channels are created lazily
 * before each notification is built.
 */
package com.gf.aarohi.chat.notifications

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.gf.aarohi.chat.R

import app.aarohi.notify.AlarmRinger
import app.aarohi.notify.AppStateStore

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state apart from youPerson; all persistence goes through the preferences file named by
 * PREFS_NAME, so every entry point reads and writes the same history.
 */
object NotificationHelper {
    /**
     * Result key for the RemoteInput attached by buildReplyAction; reading the typed reply from
     * the broadcast intent needs this same key.
     */
    const val QUICK_REPLY_KEY = "aarohi_reply_text"
    private const val PREFS_NAME = "aarohi_chat_notifications"
    private const val PREF_KEY_MESSAGES = "messages"
    /**
     * Channel id for every call notification; ensureCallChannel skips creation when a channel with
     * this id exists, so settings changed below never reach devices that already have it.
     */
    private const val CALL_CHANNEL_ID = "aarohi_calls_v2"
    private const val MESSAGE_CHANNEL_ID = "aarohi_messages"
    /**
     * Always posted together with the tag "aarohi_chat", so each message update replaces the one
     * conversation notification instead of stacking new ones.
     */
    private const val MESSAGE_NOTIFICATION_ID = 41001
    private const val REPLY_REQUEST_CODE = 41002
    private const val CONTENT_REQUEST_CODE = 41003

    /**
     * One chat bubble in the stored history; id is the merge key in handleMessagePush, and
     * timestamp both orders the list and is the time MessagingStyle shows.
     */
    data class NotificationMessage(
        val id: String,
        val text: String,
        val timestamp: Long,
        val fromUser: Boolean,
    )

    /**
     * AarohiCallForegroundService.startIncomingCall gets the first chance; only when it returns
     * false does showIncomingCall run, so the two paths never both handle one push.
     */
    fun handleIncomingCallPush(context: Context, data: Map<String, String>) {
        if (AarohiCallForegroundService.startIncomingCall(context, data)) return
        showIncomingCall(context, data)
    }

    /**
     * Blank or whitespace-only replies are dropped before anything is stored or shown.
     */
    fun recordUserReply(context: Context, text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        val messages = loadStoredMessages(context).toMutableList()
        // The id mixes the current time with the text hash, so two identical replies sent at
        // different moments stay separate entries.
        val userMessage = NotificationMessage(
            id = "user:${System.currentTimeMillis()}:${trimmed.hashCode()}",
            text = trimmed,
            timestamp = System.currentTimeMillis(),
            fromUser = true,
        )
        messages.add(userMessage)
        // Unlike handleMessagePush this keeps insertion order without sorting; with ten stored
        // plus this reply, the oldest of the eleven is dropped.
        val compact = messages.takeLast(10)
        saveMessages(context, compact)
        // Passing the reply as typed puts it into the remote input history of the reposted
        // notification.
        showMessageNotification(context, compact, typed = trimmed)
        // Opens the app through the notification-reply deep link carrying the trimmed text, after
        // the history has already been saved.
        launchReplyActivity(context, trimmed)
    }

    fun handleMessagePush(context: Context, data: Map<String, String>) {
        // While the app is in the foreground, message pushes are neither shown nor stored, so the
        // history only holds bubbles received in the background and user replies.
        if (isAppInForeground(context)) return

        val now = System.currentTimeMillis()
        val incoming = parseIncomingMessages(data, now)
        if (incoming.isEmpty()) return

        val messages = loadStoredMessages(context).toMutableList()
        val latestExisting = messages.maxOfOrNull { it.timestamp } ?: 0L
        // History older than 30 minutes (1,800,000 ms) starts a new conversation: a latest stored
        // bubble at 10:00 and a push at 10:31 clears it, a push at 10:29 keeps it. An empty
        // history yields 0 and is never cleared.
        if (latestExisting > 0L && now - latestExisting > 30 * 60 * 1000L) {
            messages.clear()
        }

        // Merging by id makes redelivered pushes idempotent: a bubble whose id is already stored
        // replaces that entry in place instead of being added again.
        for (msg in incoming) {
            val existingIdx = messages.indexOfFirst { it.id == msg.id }
            if (existingIdx >= 0) {
                messages[existingIdx] = msg
            } else {
                messages.add(msg)
            }
        }

        // Sorting before takeLast keeps the ten newest by timestamp; bubbles of one push keep
        // bubble order because their timestamps differ by the bubble index.
        val compact = messages
            .sortedBy { it.timestamp }
            .takeLast(10)

        saveMessages(context, compact)
        showMessageNotification(context, compact, typed = null)
    }

    /**
     * Posts the ringing call notification and starts AlarmRinger; it runs directly and as the
     * fallback from handleIncomingCallPush.
     */
    fun showIncomingCall(context: Context, data: Map<String, String>) {
        ensureCallChannel(context)
        // sentAt defaults to the current time so the deep link and both action broadcasts always
        // carry a value; inviteId is added to the link only when it is non-blank.
        val sentAt = data["sentAt"] ?: System.currentTimeMillis().toString()
        val inviteId = data["inviteId"]
        val destination = data["message"] ?: data["body"] ?: "Incoming call"
        val deeplink = Uri.Builder()
            .scheme("aarohi")
            .authority("incoming-call")
            .appendQueryParameter("sentAt", sentAt)
            .apply {
                if (!inviteId.isNullOrBlank()) {
                    appendQueryParameter("inviteId", inviteId)
                }
            }
            .build()
        // Tapping the notification, the full-screen intent and the direct launch below all use
        // this one intent, limited to this package.
        val contentIntent = Intent(Intent.ACTION_VIEW, deeplink).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val contentPending = PendingIntent.getActivity(
            context,
            41006,
            contentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Decline and answer go to AarohiCallActionReceiver as broadcasts with the same sentAt and
        // inviteId extras; their distinct request codes keep the two PendingIntents from
        // overwriting each other.
        val declinePending = createCallActionIntent(
            context,
            "com.gf.aarohi.chat.action.DECLINE_CALL",
            sentAt,
            inviteId,
            41007,
        )
        val answerPending = createCallActionIntent(
            context,
            "com.gf.aarohi.chat.action.ANSWER_CALL",
            sentAt,
            inviteId,
            41008,
        )
        // Ongoing and not auto-cancelled so the call stays until acted on, but setTimeoutAfter has
        // the system remove it after 45 seconds.
        val builder = NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_aarohi)
            .setContentTitle("Aarohi")
            .setContentText(destination)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    buildAarohiPerson(context),
                    declinePending,
                    answerPending,
                ),
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(45_000)
            .setContentIntent(contentPending)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // canUseFullScreenIntent exists only from Android 14, so earlier versions always get the
        // full-screen intent; on 14 and later it is set only when the app is allowed to use it,
        // otherwise the notification is posted without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || notificationManager.canUseFullScreenIntent()) {
            builder.setFullScreenIntent(contentPending, true)
        }
        // A missing or undecodable avatar drawable only leaves out the large icon; getIdentifier
        // returns 0 when the name is not found.
        try {
            context.resources.getIdentifier("aarohi_avatar", "drawable", context.packageName)
                .takeIf { it != 0 }
                ?.let { largeIcon ->
                    BitmapFactory.decodeResource(context.resources, largeIcon)?.let { builder.setLargeIcon(it) }
                }
        } catch (_: Exception) {
        }
        val notification = builder.build()
        // The alarm starts before posting; if posting throws SecurityException the alarm is
        // stopped so it never rings without a posted notification. When the app is already in the
        // foreground, the call screen is also opened directly.
        try {
            AlarmRinger.startAlarm(context)
            NotificationManagerCompat.from(context).notify(41005, notification)
            if (isAppInForeground(context)) {
                context.startActivity(contentIntent)
            }
        } catch (_: SecurityException) {
            AlarmRinger.stop(context)
        }
    }

    /**
     * Uses the same id 41005 as showIncomingCall and removes only that notification; stopping the
     * ringer is a separate step.
     */
    fun cancelCallNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(41005)
    }

    /**
     * Returns a silent call-category notification with no actions and no content intent; nothing
     * is posted here.
     */
    fun buildIncomingCallNotification(context: Context): Notification {
        ensureCallChannel(context)
        return NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_aarohi)
            .setContentTitle("Aarohi")
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /**
     * The end-call broadcast carries callSessionId in the sentAt extra, or the current time when
     * it is null, together with inviteId.
     */
    fun buildOngoingCallNotification(context: Context, callSessionId: String?, inviteId: String?): Notification {
        ensureCallChannel(context)
        val endCallPending = createCallActionIntent(
            context,
            "com.gf.aarohi.chat.action.END_CALL",
            callSessionId ?: System.currentTimeMillis().toString(),
            inviteId,
            41009,
        )
        return NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_aarohi)
            .setContentTitle("Aarohi")
            .setContentText("Ongoing call")
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    buildAarohiPerson(context),
                    endCallPending,
                ),
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /**
     * When the package has no launch intent the notification is built without a content intent, so
     * tapping it opens nothing.
     */
    fun buildOngoingLaunchNotification(context: Context): Notification {
        ensureCallChannel(context)
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pendingIntent = if (launchIntent != null) {
            PendingIntent.getActivity(
                context,
                41010,
                launchIntent.apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            null
        }
        return NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_aarohi)
            .setContentTitle("Aarohi")
            .setContentText("Ongoing call")
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /**
     * Builds an immutable broadcast PendingIntent to AarohiCallActionReceiver; FLAG_UPDATE_CURRENT
     * refreshes the sentAt and inviteId extras of an existing PendingIntent with the same request
     * code and action.
     */
    private fun createCallActionIntent(
        context: Context,
        action: String,
        sentAt: String,
        inviteId: String?,
        requestCode: Int,
    ): PendingIntent {
        val intent = Intent(context, AarohiCallActionReceiver::class.java).apply {
            this.action = action
            putExtra("sentAt", sentAt)
            putExtra("inviteId", inviteId)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Channels exist only from Android O; before that the builder's own priority settings apply
     * instead.
     */
    private fun ensureCallChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CALL_CHANNEL_ID) != null) return
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            CALL_CHANNEL_ID,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Incoming calls from Aarohi"
            enableVibration(false)
            lightColor = Color.rgb(192, 132, 252)
            setShowBadge(false)
            // The channel itself plays no sound and does not vibrate: the audio attributes are
            // attached to a null sound.
            setSound(null, audioAttributes)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Unlike the call channel, messages vibrate with no delay, 100 ms on, 50 ms off, 100 ms on;
     * the builder's own sound and vibration in showMessageNotification only take effect before
     * Android O.
     */
    private fun ensureMessageChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(MESSAGE_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            MESSAGE_CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Aarohi chat messages"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 100, 50, 100)
            lightColor = Color.rgb(192, 132, 252)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * The avatar is looked up by resource name on each call; when it is absent the Person carries
     * only the name.
     */
    private fun buildAarohiPerson(context: Context): Person {
        val builder = Person.Builder().setName("Aarohi").setImportant(true)
        try {
            val avatarId = context.resources.getIdentifier("aarohi_avatar", "drawable", context.packageName)
            if (avatarId != 0) {
                builder.setIcon(IconCompat.createWithResource(context, avatarId))
            }
        } catch (_: Exception) {
        }
        return builder.build()
    }

    /**
     * Shared sender for the user's own bubbles and the MessagingStyle user, so recordUserReply
     * entries render as the user's messages.
     */
    private val youPerson: Person = Person.Builder().setName("You").build()

    /**
     * The reply PendingIntent is mutable because the system must add the RemoteInput results to
     * its intent when it fires.
     */
    private fun buildReplyAction(context: Context): NotificationCompat.Action {
        val remoteInput = RemoteInput.Builder(QUICK_REPLY_KEY)
            .setLabel("Reply to Aarohi")
            .build()
        val replyIntent = Intent(context, AarohiReplyReceiver::class.java)
        val replyPending = PendingIntent.getBroadcast(
            context,
            REPLY_REQUEST_CODE,
            replyIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send,
            "Reply",
            replyPending,
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .build()
    }

    /**
     * Opens the given URI string as a view intent inside this package, starting a new task or
     * clearing activities above an existing one.
     */
    private fun createOpenActivityIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(action)).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The text travels as a query parameter; Uri.Builder encodes it, so spaces and symbols in a
     * reply survive.
     */
    private fun launchReplyActivity(context: Context, text: String) {
        val uri = Uri.Builder()
            .scheme("aarohi")
            .authority("notification-reply")
            .appendQueryParameter("text", text)
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    }

    /**
     * Renders the whole stored list into a fresh MessagingStyle every time, not just the new
     * bubbles; an empty list posts nothing.
     */
    private fun showMessageNotification(
        context: Context,
        messages: List<NotificationMessage>,
        typed: String?,
    ) {
        if (messages.isEmpty()) return
        ensureMessageChannel(context)

        val latest = messages.last()
        val style = NotificationCompat.MessagingStyle(youPerson)
            .setConversationTitle("Aarohi")
            .setGroupConversation(false)

        val aarohiPerson = buildAarohiPerson(context)
        // Each entry is attributed by fromUser, so user replies and assistant bubbles interleave
        // in stored order.
        messages.forEach { msg ->
            style.addMessage(
                msg.text,
                msg.timestamp,
                if (msg.fromUser) youPerson else aarohiPerson,
            )
        }

        // setOnlyAlertOnce(false) makes every update of the same notification alert again, and
        // autoCancel removes it once tapped.
        val builder = NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_aarohi)
            .setContentTitle("Aarohi")
            .setContentText(latest.text)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(longArrayOf(0, 100, 50, 100))
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(createOpenActivityIntent(context, "aarohi://notification-open", CONTENT_REQUEST_CODE))
            .addAction(buildReplyAction(context))

        // The shortcut id ties the notification to the aarohi_chat conversation shortcut on
        // Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setShortcutId("aarohi_chat")
        }

        // Shows the just-sent reply beneath the conversation; only recordUserReply passes a value
        // here.
        if (!typed.isNullOrBlank()) {
            builder.setRemoteInputHistory(arrayOf(typed))
        }

        try {
            val largeIcon = context.resources
                .getIdentifier("aarohi_avatar", "drawable", context.packageName)
                .takeIf { it != 0 }
            if (largeIcon != null) {
                val bitmap = BitmapFactory.decodeResource(context.resources, largeIcon)
                if (bitmap != null) builder.setLargeIcon(bitmap)
            }
        } catch (_: Exception) {
        }

        val notification = builder.build()
        try {
            // A SecurityException from posting is swallowed, so a failed message notification does
            // not break push handling.
            NotificationManagerCompat.from(context).notify("aarohi_chat", MESSAGE_NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Checks three sources in turn and returns true on the first that reports foreground; it
     * returns false only when all of them fail.
     */
    private fun isAppInForeground(context: Context): Boolean {
        if (AppStateStore.isForeground(context)) {
            return true
        }

        // Process lifecycle state.
        try {
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return true
            }
        } catch (_: Exception) {
        }

        // Fallback: ActivityManager process importance.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background.
        val processes = activityManager.runningAppProcesses ?: return false
        val pkg = context.packageName
        return processes.any { process ->
            process.processName == pkg && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /**
     * Reads the JSON array written by saveMessages; entries that are not objects or have blank
     * text are skipped, a missing timestamp becomes the current time, and unparseable JSON
     * yields an empty list.
     */
    private fun loadStoredMessages(context: Context): List<NotificationMessage> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(PREF_KEY_MESSAGES, "[]").orEmpty()
        return try {
            val array = JSONArray(raw)
            val items = mutableListOf<NotificationMessage>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val text = obj.optString("text").trim()
                if (text.isEmpty()) continue
                items.add(
                    NotificationMessage(
                        id = obj.optString("id"),
                        text = text,
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        fromUser = obj.optBoolean("fromUser", false),
                    ),
                )
            }
            items
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Overwrites the whole stored list with apply(), which writes asynchronously; every caller
     * passes at most ten items.
     */
    private fun saveMessages(context: Context, items: List<NotificationMessage>) {
        val array = JSONArray()
        for (item in items) {
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("text", item.text)
                    .put("timestamp", item.timestamp)
                    .put("fromUser", item.fromUser),
            )
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY_MESSAGES, array.toString())
            .apply()
    }

    /**
     * Returns assistant bubbles from a push: those from the JSON array under turnMessages or
     * turn_messages when it yields at least one, otherwise a single bubble from text, message
     * or body.
     */
    private fun parseIncomingMessages(data: Map<String, String>, now: Long): List<NotificationMessage> {
        // Prefer multi-bubble payloads if present.
        val rawArray = data["turnMessages"] ?: data["turn_messages"]
        if (!rawArray.isNullOrBlank()) {
            try {
                val array = JSONArray(rawArray)
                val items = mutableListOf<NotificationMessage>()
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val text = optFirstString(obj, "text", "message", "body").trim()
                    if (text.isEmpty()) continue
                    // Bubble position comes from bubbleIndex, then bubble_index, then the
                    // array index; it offsets the timestamp, so bubbles 0, 1, 2 get now, now+1
                    // and now+2 ms and sort in order.
                    val bubbleIndex = obj.optLong("bubbleIndex", obj.optLong("bubble_index", i.toLong()))
                    // Without an id, one is built from turnId, traceId or now, plus the bubble
                    // index and text hash, so the same bubble redelivered with the same turn
                    // key merges into its stored entry.
                    val messageId = optFirstString(obj, "messageId", "message_id", "id").ifBlank {
                        val turn = data["turnId"] ?: data["traceId"] ?: now
                        "assistant:$turn:$bubbleIndex:${text.hashCode()}"
                    }
                    items.add(
                        NotificationMessage(
                            id = messageId,
                            text = text,
                            timestamp = now + bubbleIndex,
                            fromUser = false,
                        ),
                    )
                }
                // An array that parses but gives no usable bubbles falls through to
                // single-bubble parsing, just like a parse failure.
                if (items.isNotEmpty()) return items
            } catch (_: Exception) {
                // Ignore and fall back to single-bubble parsing.
            }
        }

        val text = (data["text"] ?: data["message"] ?: data["body"])
            .orEmpty()
            .trim()
        if (text.isEmpty()) return emptyList()

        // Ids fall back from messageId to message_id to eventId; the generated id includes now, so
        // it only matches within the same push.
        val messageId = data["messageId"]
            ?: data["message_id"]
            ?: data["eventId"]
            ?: "assistant:$now:${text.hashCode()}"
        return listOf(
            NotificationMessage(
                id = messageId,
                text = text,
                timestamp = now,
                fromUser = false,
            ),
        )
    }

    /**
     * Returns the first non-blank value among the keys, in order, or an empty string; optString
     * yields an empty string for a missing key.
     */
    private fun optFirstString(obj: JSONObject, vararg names: String): String {
        for (name in names) {
            val v = obj.optString(name)
            if (v.isNotBlank()) return v
        }
        return ""
    }
}
