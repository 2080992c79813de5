/*
 * Checks what follows a completed sign-in and how the SDK stops. The first test signs in with an
 * OTP read from an SMS broadcast. It then checks that the session token and SIM binding are stored
 * encrypted and that the session refresh loop runs on the main looper's clock. It also checks that
 * a login through another app clears the binding and that events reach /events/ with their query
 * fields. The second test leaves a polling login, a Truecaller verifier and the one-tap sheet
 * live. It then shows that resetState clears the auth id and token, and that shutdown unregisters
 * the SMS receiver, changes the verifier, removes the sheet and stops polling.
 */
package com.prirador.v2.android.sdk.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import app.secure.SecureStorage
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import com.prirador.longclaw.tc.impl.PriradorTrueCallerManage
import com.prirador.server.SignInServerStandIn.Mode
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.session.SessionManagerImpl
import com.prirador.v2.android.sdk.simbinding.SimBindingManager
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import onetap.model.AuthConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Issue #7 jobs 6 (after ONETAP: session, SIM binding, events) and 7 (stop, reset, shutdown). */
@RunWith(RobolectricTestRunner::class)
class SessionAndStopTest {
    /**
     * A new support object per test; its init resets SDK state and runs initHeadless again.
     */
    private val s = ResponseFlowSupport().apply { init() }
    private val server = ResponseFlowSupport.server
    private val app = s.activity.application

    @After
    fun done() = s.close()

    @Test
    fun onetapStoresAndRefreshesSessionBindsSimAndSendsEvents() {
        // The process-wide session and SIM-binding managers keep the storage of the first test's
        // application (Robolectric gives each test a new one): fresh ones for this test. The
        // 3-minute refresh loop waits on the main looper's clock, so the test can advance it.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        // The instance is cleared before create is called below, so the scope is set on the new
        // manager and not on the old one.
        field(SessionManagerImpl::class.java, "instance").set(null, null)
        field(SimBindingManager::class.java, "initialized").set(null, false)
        // With SupervisorJob, a failing child does not cancel the scope, and on Main its delays
        // advance with idleFor.
        field(SessionManagerImpl::class.java, "scope").set(SessionManagerImpl.create(), CoroutineScope(Dispatchers.Main + SupervisorJob()))
        // The permission lets the SDK read the active subscription set up below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // One active SIM, with subscription id 7 in slot 1; the stored binding must later hold
        // these two numbers.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo())

        server.nextOtp = "482913"
        var n = s.start(Mode.OTP)
        s.result(n) { it.source == AuthSource.INITIATE }
        // The broadcast carries subscription index 7, matching the SIM above, and a message with
        // the code the server sends.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 482913")
            .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 7), SmsRetriever.SEND_PERMISSION)
        val read = s.result(n) { it.source == AuthSource.OTP_AUTO_READ }
        // Submits the OTP the SDK read from the SMS, which completes the login.
        n = s.start(null, """{"otp":"${read.body!!.getString("otp")}"}""")
        val done = s.result(n) { it.source == AuthSource.ONETAP }

        val token = done.body!!.getJSONObject("sessionInfo").getString("sessionToken")
        val storage = SecureStorage.create(app)!!
        // Waits until the stored session info contains the token that ONETAP returned.
        s.await { storage.get("prirador_session_info").takeIf { token in it } }
        // Joins every raw value of the backing preferences file, so that any plain-text copy of
        // the token or device id would show up.
        val raw = app.getSharedPreferences("prirador-loginpage-shared-pref", 0).all.values.joinToString()
        assertFalse(token in raw || "a1b2c3d4" in raw) // stored encrypted
        // ifEmpty maps a missing binding to null, so await keeps waiting; the JSON then holds the
        // subscription and slot of the SIM above.
        val binding = JSONObject(s.await { storage.get("prirador_sim_binding").ifEmpty { null } })
        assertEquals(7, binding.getInt("simSubId"))
        assertEquals(1, binding.getInt("simSlotId"))

        // Moves the main looper's clock on three minutes, so the refresh loop's delay passes
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        val refresh = s.await { s.requests("/v4/session/authenticate").firstOrNull() }
        // The token may travel in the body or in a header, so either one counts.
        assertTrue(token in refresh.body || token in refresh.headers.values)
        // A later loop refreshes with the same stored token; the server still takes it, so the loop ends.
        val sessions = SessionManagerImpl.create()
        // Reads the private updateJob by reflection; takeIf keeps await polling until that job has
        // completed.
        val loopEnded = { (field(SessionManagerImpl::class.java, "updateJob").get(sessions) as Job).isCompleted.takeIf { it } }
        s.await(loopEnded)
        // Restarting the loop and advancing another three minutes must add exactly one refresh
        // request, two in all.
        sessions.startSessionUpdateLoop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        s.await(loopEnded)
        assertEquals(2, s.requests("/v4/session/authenticate").size)

        n = s.start(Mode.APP) // a login through another app clears the binding
        val other = s.await { shadowOf(app).nextStartedActivity }
        s.open("link/" + other.data!!.getQueryParameter("text"))
        s.result(n) { it.source == AuthSource.ONETAP }
        // An empty stored binding is the cleared state that the await looks for.
        s.await { storage.get("prirador_sim_binding").takeIf { it.isEmpty() } }

        val events = s.requests("/events/")
        // Each event travels as query parameters: event_name, event_params as JSON, mid with the
        // merchant id passed to initHeadless, and event_timestamp.
        val names = events.map { it.query["event_name"] }
        assertTrue(names.containsAll(listOf("native_init_headless", "native_start_headless",
            "native_sms_otp_autoread_success", "native_response_headless_sdk")))
        val init = events.first { it.query["event_name"] == "native_init_headless" }
        assertTrue(JSONObject(init.query["event_params"]!!).getBoolean("isInit"))
        assertEquals("TESTAPP", init.query["mid"])
        // Sent in UTC from a device in another zone (surefire sets user.timezone).
        val sent = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(init.query["event_timestamp"]!!)!!.time
        // The timestamp parses with its X zone suffix. Being within 600000 ms (10 minutes) of now
        // rules out an hour-sized zone shift that would come from writing local time as UTC.
        assertTrue(abs(System.currentTimeMillis() - sent) < 600_000)
    }

    @Test
    fun resetAndShutdownStopTheFlow() {
        server.nextOtp = "135790" // a number signed in earlier is offered in the one-tap sheet
        var n = s.start(Mode.OTP)
        s.result(n) { it.source == AuthSource.INITIATE }
        n = s.start(null, """{"otp":"135790"}""")
        s.result(n) { it.source == AuthSource.ONETAP }
        // Initialising again loads the merchant config, and the await waits until it lists the
        // number signed in above as a device-bound identity.
        s.init()
        s.await { (PriradorSdkManager.getService() as PriradorServiceImpl).getAuthHandlerPublic().getMerchantConfig()?.deviceBindIdentities?.firstOrNull() }

        // The Truecaller manager comes from getInstance, so the same object's code verifier can be
        // compared before and after shutdown.
        val truecaller = PriradorTrueCallerManage.getInstance()
        assertTrue(PriradorSdkManager.startTrueCallerFlow(s.activity, PriradorTruecallerRequest()) {})
        val verifier = truecaller.getCodeVerifier()
        // A POLL login keeps the SDK polling /status/ until the login completes or the SDK stops.
        n = s.start(Mode.POLL)
        s.result(n) { it.source == AuthSource.INITIATE }
        // startSession is launched without waiting, since it may suspend while the one-tap sheet
        // is shown; the sheet is then found by its onetap tag.
        s.onMain { PriradorSdkManager.startSession(ApiRequest(), AuthConfig()) }
        val sheet = s.await { s.activity.supportFragmentManager.findFragmentByTag("onetap")?.takeIf { it.isVisible } }
        assertTrue(PriradorSdkManager.getAuthId().isNotEmpty() && PriradorSdkManager.getToken().isNotEmpty())
        // Taken before resetState and shutdown, while merchantState still keys this login's
        // transaction.
        val txn = server.transactions[PriradorSdkManager.merchantState]!!
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) })

        // The auth id and token become empty, but the SMS receiver stays registered until
        // shutdown, as the next check shows.
        PriradorSdkManager.resetState()
        assertEquals("", PriradorSdkManager.getAuthId())
        assertEquals("", PriradorSdkManager.getToken())

        // Shutdown unregisters the SMS Retriever receiver, gives Truecaller a new code verifier
        // and removes the sheet.
        PriradorSdkManager.shutdown()
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) })
        assertNotEquals(verifier, truecaller.getCodeVerifier())
        s.await { sheet.isAdded.not().takeIf { it } }
        Thread.sleep(100) // a status request sent before the stop lands first
        val mark = server.requests.size
        s.open("link/${txn.token}") // the login completes, but the stopped service no longer polls for it
        // Fifty idles, 30 ms apart, leave about 1.5 s for any late poll to show up.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        // No status request after the mark, and no ONETAP since n, show that the completed login
        // goes unseen.
        assertTrue(s.requests("/status/", mark).isEmpty())
        assertFalse(s.results.drop(n).any { it.source == AuthSource.ONETAP })
    }
}
