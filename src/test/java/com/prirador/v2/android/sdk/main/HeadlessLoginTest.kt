/*
 * Tests headless login through PriradorSdkManager against a sign-in server that the test runs on a
 * local port. The cases cover fetching state and merchant config at init, starting an OTP attempt
 * with a phone number, and finishing it with the typed OTP or a redirect code. They also cover
 * refreshing an expired state and failing before the SDK is ready. Each SDK call runs in a
 * coroutine on the main dispatcher while await idles the main looper and polls, because results
 * arrive through callbacks into the results list. The server is shared across tests, so checks
 * count only requests or results added after a recorded size.
 */
package com.prirador.v2.android.sdk.main

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.prirador.server.SignInServerStandIn
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import app.init.SdkInitializer
import org.robolectric.Shadows.shadowOf

/** Headless login jobs (issue #7: 1, 2, 3, 5) through PriradorSdkManager against the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
class HeadlessLoginTest {
    companion object {
        /**
         * One server serves the whole class, and its request log and transactions grow across
         * tests, so assertions filter by path and state.
         */
        val server = SignInServerStandIn().start()
    }

    private val results = CopyOnWriteArrayList<AuthResult>()
    /**
     * A set-up FragmentActivity that init passes to initHeadless as the host.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Before
    fun setUp() {
        // An installed app is signed (the SDK hashes its signature); one SDK per process: drop the last test's service and stored ids.
        val app = RuntimeEnvironment.getApplication()
        val signed = arrayOf(Signature("0a0b0c"))
        // Edits the package info that the shadow package manager reports. It sets both the
        // signatures array and a SigningInfo, built through ReflectionHelpers and given the same
        // signature through its shadow.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            signatures = signed
            signingInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java).also {
                Shadow.extract<ShadowSigningInfo>(it).apply { setSignatures(signed); setPastSigningCertificates(signed) }
            }
        }
        PriradorSdkManager.shutdown()
        // runCatching drops any exception from the removal, so setUp goes on either way.
        runCatching { listOf("prirador_longclaw_state", "prirador_longclaw_uid").forEach(SdkInitializer.plainStorage::remove) }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper before each check so that work posted to
     * the main thread runs. It returns the first non-null value or throws an AssertionError.
     */
    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Runs an SDK call on the main thread, as an app does, and waits for it to end. */
    private fun onMain(block: suspend () -> Unit) {
        var done = false
        CoroutineScope(Dispatchers.Main).launch { block(); done = true }
        // takeIf turns false into null, so await keeps polling until the coroutine's block has
        // finished on the idled main looper.
        await { done.takeIf { it } }
    }

    /**
     * Returns results[count], the first result added once count results existed; callers pass the
     * size they took before their call.
     */
    private fun nextResult(count: Int) = await { results.takeIf { it.size > count }?.get(count) }

    private fun init(url: String = server.url): String {
        // init sets the server address as the prirador.server system property before calling
        // initHeadless.
        System.setProperty("prirador.server", url)
        onMain { PriradorSdkManager.initHeadless(activity, "TESTAPP", null) { results += it } }
        return PriradorSdkManager.merchantState
    }

    private fun phoneRequest() = ApiRequest().apply {
        payload = JSONObject().put("channel", "OTP").put("mobile", "9876543210").put("countryCode", "+91")
    }

    private fun startPhone(): AuthResult {
        val n = results.size
        server.nextIntentMode = SignInServerStandIn.Mode.OTP // the server's pick: a code by SMS
        onMain { PriradorSdkManager.startHeadless(phoneRequest()) { results += it } }
        return nextResult(n)
    }

    private fun startOtp(otp: String): AuthResult {
        val n = results.size
        onMain { PriradorSdkManager.startHeadless(ApiRequest().apply { payload = JSONObject().put("otp", otp) }) { results += it } }
        return nextResult(n)
    }

    @Test
    fun initFetchesStateAndMerchantConfig() {
        val before = server.requests.size
        val state = init()
        // Requests to /events/ are dropped, so sent[0] is the first other request: the GET of
        // /v2/state with appId TESTAPP.
        val sent = server.requests.drop(before).filter { it.path != "/events/" }
        assertEquals("/v2/state", sent[0].path)
        assertEquals("GET", sent[0].method)
        assertEquals("TESTAPP", sent[0].query["appId"])
        assertTrue(state.isNotEmpty())
        assertEquals(state, SdkInitializer.plainStorage.getString("prirador_longclaw_state"))
        assertTrue(PriradorSdkManager.isSdkReady() && PriradorSdkManager.isInitialized)
        // The merchant config arrives after init returns, so it is awaited through the service
        // chain until it is non-null.
        val config = await { PriradorSdkManager.getService()?.getService()?.merchantConfigManager?.getMerchantConfig() }
        assertTrue(config.merchant != null)
        assertEquals(1, server.requests("/v3/merchant/config/$state").size)
    }

    @Test
    fun phoneNumberStartsAnOtpAttemptAndTheTypedOtpFinishesIt() {
        val state = init()
        val started = startPhone()
        val intent = server.requests("/intent/$state").single()
        val body = JSONObject(intent.body)
        assertEquals("9876543210", body.getString("mobile"))
        assertEquals("OTP", body.getString("channel"))
        assertEquals("+91", body.getString("selectedCountryCode"))
        val txn = server.transactions.getValue(state)
        assertEquals(AuthSource.INITIATE, started.source)
        assertEquals("OTP", started.body!!.getString("channel"))
        assertEquals(txn.token, started.body!!.getString("channelAuthToken"))
        assertEquals(6, started.body!!.getInt("otpLength"))
        // The uid is set after the result is delivered, so the test waits for it to match the
        // transaction's uid.
        await { PriradorSdkManager.getUid().takeIf { it == txn.uid } }
        assertEquals(txn.token, PriradorSdkManager.getAuthId())
        assertEquals(txn.asId, PriradorSdkManager.getToken())

        val otp = txn.otp!!
        // Picks a code that differs from the real one: 000000, or 111111 when the real code is
        // 000000. The SDK answers with status 400 and errorCode 7010.
        val wrong = startOtp(if (otp == "000000") "111111" else "000000")
        assertEquals(400, wrong.statusCode)
        assertEquals("7010", wrong.body!!.getString("errorCode"))
        val done = startOtp(otp)
        assertEquals(otp, JSONObject(server.requests("/otp/$state").last().body).getString("otp"))
        assertEquals(AuthSource.ONETAP, done.source)
        assertEquals(txn.uid, done.body!!.getJSONObject("data").getString("userId"))
    }

    @Test
    fun expiredStateIsRefreshedAndTheIntentResentOnce() {
        val old = init()
        // After expire, the first intent on the old state fails. The SDK gets a fresh state and
        // sends the intent again, giving exactly one /intent request per state.
        server.expire(old)
        val started = startPhone()
        assertEquals(200, started.statusCode)
        val fresh = PriradorSdkManager.merchantState
        assertFalse(fresh == old)
        assertEquals(1, server.requests("/intent/$old").size)
        assertEquals(1, server.requests("/intent/$fresh").size)
        assertEquals(server.transactions.getValue(fresh).token, started.body!!.getString("channelAuthToken"))
    }

    @Test
    fun requestBeforeTheSdkIsReadyFails() {
        // Binding port 0 takes a free port, and the socket is closed at once, so nothing listens
        // there and init cannot reach a server.
        val dead = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        init(dead)
        assertFalse(PriradorSdkManager.isSdkReady())
        val failed = startPhone()
        assertEquals(500, failed.statusCode)
        // The failed start reports status 500 with the same body as AuthResult.failure().
        assertEquals(AuthResult.failure().body.toString(), failed.body.toString())
    }

    @Test
    fun redirectCodeFinishesTheAttemptAndStoresTheUid() {
        val state = init()
        startPhone()
        val txn = server.transactions.getValue(state)
        val n = results.size
        // The redirect URI carries the transaction's code in its code parameter, and the SDK posts
        // it to /code/ with the current state.
        onMain { PriradorSdkManager.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirador.testapp://prirador?code=${txn.code}"))) }
        val done = nextResult(n)
        assertEquals(AuthSource.ONETAP, done.source)
        assertEquals(txn.code, JSONObject(server.requests("/code/$state").single().body).getString("code"))
        assertEquals(txn.uid, PriradorSdkManager.getUid())
        assertEquals(txn.uid, PriradorSdkManager.getStorage()!!.getString("prirador_longclaw_uid"))
    }

    @Test
    fun codeArrivingBeforeTheServiceIsReadyIsSentOnceItIs() {
        val state = init()
        startPhone()
        val txn = server.transactions.getValue(state)
        // The service is shut down before the redirect arrives. The code is not posted then, but
        // it is sent once after the next init.
        PriradorSdkManager.shutdown()
        onMain { PriradorSdkManager.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirador.testapp://prirador?code=${txn.code}"))) }
        assertTrue(server.requests("/code/$state").isEmpty())
        val n = results.size
        init()
        assertEquals(AuthSource.ONETAP, nextResult(n).source)
        assertEquals(txn.code, JSONObject(server.requests("/code/$state").single().body).getString("code"))
    }
}
