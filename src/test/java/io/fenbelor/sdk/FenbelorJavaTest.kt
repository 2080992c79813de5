/*
 * Exercises the SDK's public entry point end to end against a local AttributionServer, whose URL
 * is put into the application metadata under ApiExecutor.BASE_URL_KEY. Calls are expected to reach
 * the server either through a WorkManager worker, which setUp wires to run work on the calling
 * thread, or directly when no WorkManager is set. received() polls the server while draining the
 * main looper, so queued work gets a chance to start. Most tests call init first, because later
 * requests carry its token and install_instance_id. Outcome turns callbacks into blocking
 * assertions, and tearDown destroys the SDK and clears WorkManager before the next test.
 */
package io.fenbelor.sdk

import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import io.fenbelor.sdk.models.IntegrationData
import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.request.CapturePaymentRequest
import io.fenbelor.sdk.models.request.RemovePaymentRequest
import io.fenbelor.sdk.models.request.UserDataRequest
import io.fenbelor.sdk.models.response.AttributionData
import io.fenbelor.sdk.models.response.DeeplinkData
import io.fenbelor.sdk.network.ApiExecutor
import com.prirador.v2.android.sdk.main.FakeAndroidKeyStore
import io.fenbelor.server.AttributionServer
import java.security.MessageDigest
import java.security.Security
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FenbelorJavaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AttributionServer(linkHost = "links.example")
    /**
     * A getter, not a stored value: each read calls getInstance again instead of holding one
     * object across tests.
     */
    private val sdk get() = FenbelorJava.getInstance()

    /** Collects one callback outcome. */
    class Outcome<T> : FenbeLorCallback<T> {
        // Whichever of onSuccess or onError runs first releases the latch; a later callback only
        // overwrites its field, because the count is already zero.
        private val latch = CountDownLatch(1)
        var value: T? = null
        var error: String? = null
        override fun onSuccess(result: T) { value = result; latch.countDown() }
        override fun onError(error: String) { this.error = error; latch.countDown() }
        // Fails the test if no callback arrives within ten seconds, and returns itself so a call
        // can chain straight into value or error.
        fun await(): Outcome<T> = apply { assertTrue("no callback", latch.await(10, TimeUnit.SECONDS)) }
        // A non-blocking check, used to prove that a callback never ran.
        fun fired(): Boolean = latch.count == 0L
    }

    @Before
    fun setUp() {
        // Robolectric's mutable package info lets the test set the base-URL metadata entry, so the
        // SDK's requests go to the local server.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(ApiExecutor.BASE_URL_KEY, server.baseUrl) }
        // WorkManager as the app's startup initialiser would set it up, running work at once.
        val now = Executor { it.run() }
        val configuration = Configuration.Builder().setExecutor(now).setTaskExecutor(now).build()
        // Installing this instance as the delegate makes WorkManager resolve to it without the
        // startup provider, and its inline executors run enqueued work synchronously.
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        )
    }

    @After
    fun tearDown() {
        sdk.destroy()
        // Clearing the delegate keeps this test's WorkManager, and the executors bound to it, out
        // of the next test.
        WorkManagerImpl.setDelegate(null)
        server.close()
    }

    /** The next request the server gets; the main looper runs meanwhile (WorkManager starts workers there). */
    private fun received(): AttributionServer.Received {
        // 100 rounds of 100 ms allow about ten seconds. takeRequest with zero seconds returns null
        // at once when nothing has arrived, so the loop does the waiting itself.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            server.takeRequest(seconds = 0)?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("server received nothing")
    }

    private fun init(secretKey: String? = null, keyId: String? = null): AttributionServer.Received {
        val done = Outcome<Void?>()
        // The arguments in order are token, link, source, the optional signing secret and key id,
        // and a flag passed as false throughout. The callback must report no error before the
        // request is read.
        sdk.init(app, "tok-1", "https://links.example/promo", "summer", secretKey, keyId, false, done)
        assertNull(done.await().error)
        return received().also { assertEquals("initialize", it.path) }
    }

    /**
     * Lowercase hex of SHA-256 over the string's bytes, 64 characters long; hashed email and phone
     * fields are compared against this.
     */
    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun startupProviderBringsUpWorkManagerAndCallsGoThroughTheWorker() {
        WorkManagerImpl.setDelegate(null) // a fresh process: WorkManager comes up only through the manifest's startup provider
        // Registering androidx.startup's InitializationProvider under the app's authority runs the
        // manifest's initializers, and that is how WorkManager comes up in this test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        try {
            init()
            // One WorkInfo carrying the SDK's worker tag shows that init was queued as a worker
            // rather than sent directly.
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("fenbelor_api_work").get().size)
        } finally {
            WorkManagerImpl.setDelegate(null)
            // WorkManager caches its default instance in the static sDefaultInstance field;
            // reflection resets it to null so the instance built by the provider does not leak
            // into later tests.
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        }
    }

    @Test
    fun initSendsDeviceAndLinkAndSignsOnlyWithKeys() {
        // Advertising-ID collection is switched off before init, so the request body can be
        // checked for a missing aaid.
        sdk.setDisableAaidCollection(true)
        assertTrue(sdk.isAaidCollectionDisabled())
        val plain = init()
        assertEquals("tok-1", plain.body["token"].asString)
        assertEquals("android", plain.body["platform"].asString)
        assertEquals("https://links.example/promo", plain.body["link"].asString)
        assertEquals("summer", plain.body["source"].asString)
        // The SDK generates install_instance_id itself, so only a non-blank value is checked here;
        // the second init checks that it stays stable.
        assertTrue(plain.body["install_instance_id"].asString.isNotBlank())
        val data = plain.body.getAsJsonObject("data")
        assertEquals(app.packageName, data["bundle_id"].asString)
        // data["api_level"].toString() gives the JSON text, so matching the bare number string
        // shows the level is sent as a JSON number, not a quoted string.
        assertEquals("${Build.VERSION.SDK_INT}", data["api_level"].toString())
        assertFalse(data.has("aaid"))
        assertNull(plain.headers["Authorization"])

        // The attribution answer is expected to echo init's source as the campaign name and its
        // link as the deeplink, with the loopback address as the IP.
        val attribution = Outcome<AttributionData?>().also { sdk.getAttributionData(it) }.await().value!!
        assertEquals("summer", attribution.campaignData!!.name)
        assertEquals("https://links.example/promo", attribution.deeplink)
        assertEquals("127.0.0.1", attribution.ipLocationData!!.ip)

        // A second init on the same instance keeps the install id, and now that a key is given it
        // signs the request with HMAC headers.
        val signed = init(secretKey = "s3cret", keyId = "key-7")
        assertEquals(plain.body["install_instance_id"], signed.body["install_instance_id"])
        assertEquals("HMAC", signed.headers["Authorization"])
        assertEquals("key-7", signed.headers["X-key-id"])
        // Key: 8 placeholder bytes, bundle id, secret; message: "<ts>\n<base64(sha256(body))>".
        val key = ByteArray(8) + app.packageName.toByteArray() + "s3cret".toByteArray()
        val bodyHash = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(signed.body.toString().toByteArray()), Base64.NO_WRAP
        )
        // The test recomputes HMAC-SHA256 from the received X-timestamp header and the exact body
        // the server saw. Any change to body serialisation, key layout or message format breaks
        // the equality below.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val expected = mac.doFinal("${signed.headers["X-timestamp"]}\n$bodyHash".toByteArray())
        assertEquals(Base64.encodeToString(expected, Base64.NO_WRAP), signed.headers["X-signature"])
    }

    @Test
    fun keysSavedOnceTheKeystoreWorksReplaceKeysKeptInMemory() {
        init(secretKey = "old", keyId = "key-1") // no keystore yet: the keys are kept in memory only
        // Adding the fake AndroidKeyStore provider makes secure storage available from this point
        // on. The second init must then send key-2, so keys saved once storage works take
        // precedence over the ones held in memory.
        Security.addProvider(FakeAndroidKeyStore())
        try {
            assertEquals("key-2", init(secretKey = "new", keyId = "key-2").headers["X-key-id"])
        } finally {
            // The provider is removed in finally, so later tests run without a keystore again.
            Security.removeProvider(FakeAndroidKeyStore.NAME)
        }
    }

    @Test
    fun userDataCallsSendSnakeCaseUserAndHashPiiWhenEnabled() {
        // The install id from init is expected unchanged in the signup and set_user_data bodies.
        val installId = init().body["install_instance_id"].asString
        // Camel-case properties are expected to arrive under snake_case keys in user_data.
        val user = UserDataRequest(id = "u1", email = "a@b.c", phone = "+100", mixpanelDistinctId = "mx")
        // signup takes no callback, so received() is the only way to see the send. Before hashing
        // is enabled, the email goes out as entered.
        sdk.signup(user, mapOf("plan" to "pro"))
        val signup = received()
        assertEquals("signup", signup.path)
        assertEquals("signup", signup.body["event"].asString)
        assertEquals(installId, signup.body["install_instance_id"].asString)
        assertEquals("mx", signup.body.getAsJsonObject("user_data")["mixpanel_distinct_id"].asString)
        assertEquals("a@b.c", signup.body.getAsJsonObject("user_data")["email"].asString)
        assertEquals("pro", signup.body.getAsJsonObject("data")["plan"].asString)

        // Hashing affects calls made after it is enabled: set_user_data carries SHA-256 hex of
        // email and phone, while id stays plain.
        sdk.enablePIIHashing(true)
        assertTrue(sdk.isPIIHashingEnabled())
        assertEquals(sha256Hex("a@b.c"), sdk.hashWithSHA256("a@b.c"))
        sdk.setUserData(user)
        val update = received()
        assertEquals("set_user_data", update.path)
        assertEquals("tok-1", update.body["token"].asString)
        assertEquals(installId, update.body["install_instance_id"].asString)
        assertEquals(sha256Hex("a@b.c"), update.body.getAsJsonObject("user_data")["email"].asString)
        assertEquals(sha256Hex("+100"), update.body.getAsJsonObject("user_data")["phone"].asString)
        assertEquals("u1", update.body.getAsJsonObject("user_data")["id"].asString)

        // Integration ids are expected in update_integrations under integration_info, again in
        // snake_case.
        sdk.setAdditionalData(IntegrationData(clevertapId = "ct-9"))
        val integrations = received()
        assertEquals("update_integrations", integrations.path)
        assertEquals("ct-9", integrations.body.getAsJsonObject("integration_info")["clevertap_id"].asString)
    }

    @Test
    fun paymentsAreSentAndABlankPaymentIdIsRefused() {
        init()
        // The request constructor itself rejects a blank id, so a whitespace-only payment id fails
        // before any SDK call.
        assertThrows(IllegalArgumentException::class.java) { CapturePaymentRequest(" ", "u1", 5.0) }
        val done = Outcome<Void?>()
        sdk.capturePayment(
            CapturePaymentRequest("p1", "u1", 49.5, status = PaymentStatus.PAYMENT_INITIATED, eventData = mapOf("sku" to "A")),
            done,
        )
        assertNull(done.await().error)
        val capture = received()
        assertEquals("capture_payment", capture.path)
        assertEquals("p1", capture.body["payment_id"].asString)
        assertEquals(49.5, capture.body["amount"].asDouble, 0.0)
        // type falls back to DEFAULT when the request sets none, and status is sent as the enum's
        // name.
        assertEquals("DEFAULT", capture.body["type"].asString)
        assertEquals("PAYMENT_INITIATED", capture.body["status"].asString)
        assertEquals("A", capture.body.getAsJsonObject("event_data")["sku"].asString)

        // A removal without a user id still sends user_id, as an empty string.
        sdk.removePayment(RemovePaymentRequest(paymentId = "p1"))
        val remove = received()
        assertEquals("remove_payment", remove.path)
        assertEquals("p1", remove.body["payment_id"].asString)
        assertEquals("", remove.body["user_id"].asString)
    }

    @Test
    fun eventsAndPushTokenAreSent() {
        init()
        // The third argument becomes event_id, and the map goes into event_data.
        sdk.trackEvent("purchase", mapOf("value" to 10), "ev-1")
        val event = received()
        assertEquals("send_event", event.path)
        assertEquals("purchase", event.body["event_name"].asString)
        assertEquals("ev-1", event.body["event_id"].asString)
        WorkManagerImpl.setDelegate(null) // no WorkManager: the direct call sends the same body
        sdk.trackEvent("purchase", mapOf("value" to 10), "ev-1")
        assertEquals(event.body.toString(), received().body.toString())
        // The value 10 stays a JSON number, so toString gives 10 without quotes.
        assertEquals("10", event.body.getAsJsonObject("event_data")["value"].toString())

        sdk.setPushToken("push-42")
        val push = received()
        assertEquals("update_push_token", push.path)
        assertEquals("push-42", push.body["push_token"].asString)
        assertEquals("tok-1", push.body["token"].asString)
    }

    @Test
    fun handleDeeplinkReturnsTheServersAnswerAndRefusesNull() {
        init()
        // The callback receives the server's answer, which marks the link as the SDK's own. The
        // request also carries a device_data block like init's data.
        val link = Outcome<DeeplinkData?>().also { sdk.handleDeeplink("https://links.example/p/9", it) }.await()
        assertEquals("https://links.example/p/9", link.value!!.deeplink)
        assertTrue(link.value!!.isFenbelor)
        val request = received()
        assertEquals("handle_deeplink", request.path)
        assertEquals("https://links.example/p/9", request.body["deeplink_url"].asString)
        assertEquals(app.packageName, request.body.getAsJsonObject("device_data")["bundle_id"].asString)
        assertEquals("${Build.VERSION.SDK_INT}", request.body.getAsJsonObject("device_data")["api_level"].toString())

        // A null link is reported through onError, and the following assertion shows it never
        // reaches the server.
        val refused = Outcome<DeeplinkData?>().also { sdk.handleDeeplink(null, it) }.await()
        assertNotNull(refused.error)
        assertNull(server.takeRequest(seconds = 0))
    }

    @Test
    fun noCallStartsAfterDestroy() {
        init()
        // The destroyed object is kept in a local, so the late calls go to that object itself and
        // not to whatever getInstance returns after destroy.
        val old = sdk
        old.destroy()
        val late = Outcome<Void?>()
        old.trackEvent("late", null, null, late)
        old.setPushToken("late", late)
        // The sleep and the looper drain give any queued work or callback time to run. An unfired
        // latch and an empty server then mean nothing was started.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(late.fired())
        assertNull(server.takeRequest(seconds = 0))
    }
}
