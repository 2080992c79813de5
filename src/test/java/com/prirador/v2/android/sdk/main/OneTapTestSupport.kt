package com.prirador.v2.android.sdk.main

import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import app.init.SdkInitializer
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.prirador.server.SignInServerStandIn
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** Drives the SDK's public calls against the sign-in server stand-in, collecting what the caller gets. */
internal object OneTapTestSupport {
    val server by lazy { SignInServerStandIn().start() }
    val results = CopyOnWriteArrayList<AuthResult>()
    val callback: (AuthResult) -> Unit = { results += it }
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun init(): FragmentActivity {
        System.setProperty("prirador.server", server.url)
        results.clear()
        // Stored ids outlive a test; a state another test's server issued is unknown here.
        runCatching { SdkInitializer.plainStorage.remove("prirador_longclaw_state") }
        // An installed app is signed: the SDK hashes its certificate for the SMS Retriever.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("cafe"))) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        call { PriradorSdkManager.initHeadless(activity, "APP1", null, callback) }
        return activity
    }

    /** Runs an SDK call off the main thread (it may hop onto Main), idling the main looper until it returns. */
    fun call(block: suspend () -> Unit) {
        val job = start(block)
        waitFor("the call") { job.isCompleted }
        runBlocking { job.await() }
    }

    fun start(block: suspend () -> Unit) = CoroutineScope(Dispatchers.IO).async { block() }

    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; results: $results" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun result(source: AuthSource, pred: (AuthResult) -> Boolean = { true }): AuthResult {
        waitFor("$source") { results.any { it.source == source && pred(it) } }
        return results.first { it.source == source && pred(it) }
    }

    fun events(name: String) = results.count { it.body?.optString("event") == name }

    fun headless(payload: String) = call { startHeadless(payload) }

    suspend fun startHeadless(payload: String) =
        PriradorSdkManager.startHeadless(ApiRequest().apply { this.payload = org.json.JSONObject(payload) }, callback)

    /** Signs a number in with the OTP sent to it; the server then lists it as this device's identity. */
    fun login(mobile: String) {
        server.nextIntentMode = SignInServerStandIn.Mode.OTP
        server.nextOtp = "111111"
        headless("""{"mobile":"$mobile","channel":"OTP"}""")
        result(AuthSource.INITIATE) { it.code == 200 }
        headless("""{"otp":"111111"}""")
        result(AuthSource.ONETAP)
    }

    /** The SMS Retriever's broadcast of a received message. */
    fun sms(text: String) = app.sendBroadcast(
        Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is $text"),
        SmsRetriever.SEND_PERMISSION
    )
}
