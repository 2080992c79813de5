/*
 * Gives each test an activity that drives PriradorSdkManager against one sign-in server shared by
 * the whole JVM, plus an AndroidKeyStore provider backed by a map in memory. init installs that
 * provider, points the SDK at the server, signs the app's package and runs initHeadless on the
 * main dispatcher. start then launches headless logins, and result or await idle the main looper
 * until the callback delivers a match. close shuts the SDK down, removes the provider and restores
 * the server's poll settings, so each test calls it after init.
 */
package com.prirador.v2.android.sdk.main

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.prirador.server.SignInServerStandIn
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AppConfig
import com.prirador.v2.android.sdk.model.AuthResult
import java.net.HttpURLConnection
import java.net.URL
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import android.security.keystore.KeyGenParameterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** An app's activity driving PriradorSdkManager against the sign-in stand-in; what the callback gets lands in [results]. */
internal class ResponseFlowSupport {
    /**
     * Started lazily once and held in the companion, so every instance talks to the same server
     * and reads the same request log.
     */
    companion object { val server by lazy { SignInServerStandIn().start() } }

    val results = CopyOnWriteArrayList<AuthResult>()
    /**
     * Created and taken through setup at construction, so init can sign its package and tests can
     * read the activities it starts.
     */
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Tries what every 20 ms for up to 10 s, idling the main looper before each try so
     * main-dispatched SDK work can run, and returns the first non-null value. A Boolean condition
     * must be turned into null when false, as with takeIf; otherwise the first false would end the
     * wait.
     */
    fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        // The failure message lists the results so far and the method and path of the last six
        // server requests.
        throw AssertionError("timed out; results: $results; last requests: ${server.requests.takeLast(6).map { it.method + " " + it.path }}")
    }

    /** Starts an SDK call on the main thread, as an app does (it may suspend until a later step). */
    fun onMain(block: suspend () -> Unit) = CoroutineScope(Dispatchers.Main).launch { block() }

    fun init() {
        // Added only when absent, since init can run twice in one test; close removes it again.
        if (Security.getProvider(FakeAndroidKeyStore.NAME) == null) Security.addProvider(FakeAndroidKeyStore())
        System.setProperty("prirador.server", server.url)
        // An installed app is signed (its hash goes into the SMS Retriever's OTP hash).
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122"))) }
        // Clears SDK state from an earlier test or an earlier init before initialising again.
        PriradorSdkManager.resetState()
        val job = onMain { PriradorSdkManager.initHeadless(activity, "TESTAPP", null) { results += it } }
        // takeIf turns an unfinished job into null, so await keeps idling until initHeadless has
        // returned.
        await { job.isCompleted.takeIf { it } }
    }

    /** Starts a headless login whose intent answer takes [mode]; returns how many results came before it. */
    fun start(mode: SignInServerStandIn.Mode?, payload: String = """{"channel":"OTP","mobile":"9876543210"}""", source: String? = null): Int {
        // Tests pass null for follow-up steps, such as submitting an OTP.
        server.nextIntentMode = mode
        // Counting results before launching lets the caller's result(n, ...) skip answers to
        // earlier calls.
        val n = results.size
        // When source is given it is wrapped in an AppConfig on the request; otherwise config is
        // set to null.
        val request = ApiRequest().apply { this.payload = JSONObject(payload); config = source?.let { AppConfig(it) } }
        onMain { PriradorSdkManager.startHeadless(request) { results += it } }
        return n
    }

    /**
     * Drops the first after results and waits, as await does, for the first later one matching
     * pred.
     */
    fun result(after: Int, pred: (AuthResult) -> Boolean) = await { results.drop(after).firstOrNull(pred) }

    /** Another app or the browser opening a link the server gave. */
    fun open(path: String) = (URL(server.url + path).openConnection() as HttpURLConnection)
        .run { instanceFollowRedirects = false; responseCode }

    /**
     * Puts the poll interval and timeout back to 200 and 7000 ms after tests that shorten them.
     */
    fun close() {
        PriradorSdkManager.shutdown()
        Security.removeProvider(FakeAndroidKeyStore.NAME)
        server.pollInterval = 200; server.pollTimeout = 7000
    }

    /**
     * Matches on a substring of the path among the requests from index after on, so /code/ matches
     * any path containing it.
     */
    fun requests(path: String, after: Int = 0) = server.requests.drop(after).filter { path in it.path }
}

/** The device's AndroidKeyStore (Robolectric has none): AES keys generated under an alias and kept for the JVM. */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "AndroidKeyStore for tests") {
    /**
     * Registers the key store and the AES key generator under the name AndroidKeyStore, so lookups
     * by that name resolve to the classes below.
     */
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Shared by every Generator and Store and kept for the JVM's life, so keys outlast tests
         * and SDK restarts.
         */
        val keys = ConcurrentHashMap<String, SecretKey>()
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * Keeps the spec, because its keySize and keystoreAlias decide the key that is generated.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * A random key of keySize bits is stored under the spec's alias, where Store finds it; for
         * example, 256 bits give 32 bytes.
         */
        override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(spec!!.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            .also { keys[spec!!.keystoreAlias] = it }
    }

    class Store : KeyStoreSpi() {
        /**
         * Reads and writes the shared keys map. Loading and storing do nothing, and certificate
         * queries return nothing, since only secret keys are held.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }
}
