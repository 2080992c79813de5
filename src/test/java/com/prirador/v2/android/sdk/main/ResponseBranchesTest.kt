/*
 * Runs headless logins through ResponseFlowSupport against the shared sign-in server and checks
 * each branch the SDK takes for the server's intent answer. Each step sets the server's next
 * intent mode through s.start, which returns the result count so far. s.result then waits for a
 * matching AuthResult that arrives after that count, and the test reads back the requests the
 * server recorded. The PasskeyProvider shadow replaces the platform Credential Manager, so passkey
 * creation and sign-in complete inside the test. A support object is built and initialised for
 * each test and closed after it, which also restores the server's poll settings.
 */
package com.prirador.v2.android.sdk.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.PublicKeyCredential
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import com.prirador.server.SignInServerStandIn.Mode
import com.prirador.v2.android.sdk.model.AuthSource
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Issue #7 job 4: each branch ResponseProcessor takes for the server's intent answer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ResponseBranchesTest.PasskeyProvider::class])
class ResponseBranchesTest {
    /**
     * Built per test instance, so each test starts from init's reset SDK state and a fresh
     * activity.
     */
    private val s = ResponseFlowSupport().apply { init() }
    private val server = ResponseFlowSupport.server

    @After
    fun done() = s.close()

    @Test
    fun linkOtherAppAndPolling() {
        // The application shadow records the activities the SDK starts, and nextStartedActivity
        // takes them in order, so each await below gets the next launch.
        val app = shadowOf(s.activity.application)
        // n is the number of results before this login, so s.result only looks at answers that
        // arrive after it.
        var n = s.start(Mode.LINK)
        s.result(n) { it.source == AuthSource.INITIATE && it.code == 200 }
        val tab = s.await { app.nextStartedActivity }
        // A LINK answer opens the server's https link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https", tab.data!!.scheme)

        // The request count before the APP login, so the status check below only sees polling that
        // this login started.
        val mark = server.requests.size
        n = s.start(Mode.APP)
        val other = s.await { app.nextStartedActivity }
        assertEquals("whatsapp", other.data!!.scheme)
        assertTrue(other.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Seeing a status request first shows the SDK is polling before the other app completes
        // the login.
        s.await { s.requests("/status/", mark).firstOrNull() }
        // The other app's link carries its text query parameter, and opening link/<text> on the
        // server completes the transaction that the SDK's polling then reports as ONETAP.
        s.open("link/" + other.data!!.getQueryParameter("text")) // the other app completes the login
        val done = s.result(n) { it.source == AuthSource.ONETAP }
        // The ONETAP body's requestId must equal the token of the transaction keyed by the SDK's
        // current merchantState.
        assertEquals(server.transactions[PriradorSdkManager.merchantState]!!.token, done.body!!.getString("requestId"))

        server.pollInterval = 100; server.pollTimeout = 300 // polls at 100..400 ms, then gives up
        val before = server.requests.size
        n = s.start(Mode.POLL)
        s.result(n) { it.source == AuthSource.INITIATE }
        Thread.sleep(1500)
        // The 1500 ms sleep runs well past the 300 ms timeout, so polling must have stopped at
        // those four status requests.
        assertEquals(4, s.requests("/status/", before).size)

        // With checkActivities(true), startActivity fails when no activity resolves the intent, so
        // the launches below are refused.
        app.checkActivities(true) // no app handles the link
        n = s.start(Mode.APP)
        val error = s.result(n) { it.code == 500 }
        // An APP answer whose app cannot be started reaches the caller as code 500 with errorCode
        // 9001.
        assertEquals("9001", error.body!!.getString("errorCode"))
        n = s.start(Mode.LINK) // nor a browser: the failed link job ends the attempt with an error
        s.result(n) { it.source == AuthSource.VERIFY && it.code == 500 }
    }

    @Test
    fun silentAuthPasskeySocialAndTruecaller() {
        var n = s.start(Mode.SNA)
        s.result(n) { it.source == AuthSource.ONETAP }
        // A silent-auth answer makes the SDK request /sna/ followed by the transaction token, then
        // query /silent-auth-status/.
        assertEquals("/sna/" + server.transactions[PriradorSdkManager.merchantState]!!.token, s.requests("/sna/").first().path)
        assertTrue(s.requests("/silent-auth-status/").isNotEmpty())

        repeat(2) { // registers a passkey, then signs in with it
            n = s.start(Mode.PASSKEY)
            s.result(n) { it.source == AuthSource.ONETAP }
            // On each pass, the passkey result goes to /code/ with channel DEVICE, and
            // webauthnData holds the JSON that PasskeyProvider built.
            val passkey = JSONObject(s.requests("/code/").last().body)
            assertEquals("DEVICE", passkey.getString("channel"))
            assertTrue(passkey.getString("webauthnData").contains("clientDataJSON"))
        }

        // GOOGLE_SDK goes in as the payload's channel and, wrapped in an AppConfig, as the
        // request's config.
        n = s.start(Mode.SOCIAL, """{"channel":"GOOGLE_SDK"}""", "GOOGLE_SDK")
        s.result(n) { it.source == AuthSource.ONETAP }
        val google = JSONObject(JSONObject(s.requests("/code/").last().body).getString("ssoSdkResponse"))
        // The Google response sent to /code/ must carry the nonce the server issued for this
        // transaction.
        assertEquals(server.transactions[PriradorSdkManager.merchantState]!!.nonce, google.getString("nonce"))
        n = s.start(Mode.OTP, """{"channel":"OTP","mobile":"9876501234","countryCode":"+91"}""") // a plain login next, no reset
        assertEquals("OTP", s.result(n) { it.source == AuthSource.INITIATE && it.code == 200 }.body!!.getString("authType"))
        s.result(n) { it.code == 500 } // a provider with no SSO flow is answered, not thrown on
        // Clears the SDK state left by the OTP attempt before the Truecaller flow starts.
        PriradorSdkManager.resetState()

        // Sets up the Truecaller flow on the activity, and it returns true here. The TRUECALLER
        // answer below then opens a consent screen for result.
        assertTrue(PriradorSdkManager.startTrueCallerFlow(s.activity, PriradorTruecallerRequest()) {})
        n = s.start(Mode.TRUECALLER)
        val consent = s.await { shadowOf(s.activity).nextStartedActivityForResult }
        // The answer echoes the state the consent intent was opened with and adds an authorization
        // code, which must reappear in the /code/ request.
        val answer = Intent().putExtra("authorization_code", "tc-42").putExtra("state", consent.intent.getStringExtra("state"))
        // Passing the consent's own request code back routes the result to the waiting flow.
        PriradorSdkManager.onActivityResult(consent.requestCode, Activity.RESULT_OK, answer)
        s.result(n) { it.source == AuthSource.ONETAP }
        val truecaller = JSONObject(JSONObject(s.requests("/code/").last().body).getString("ssoSdkResponse"))
        assertEquals("tc-42", truecaller.getString("code"))
    }

    /** The device's Credential Manager with a passkey provider: creates a key for the request's user, signs the challenge with it. */
    @Implements(CredentialManager::class)
    class PasskeyProvider {
        @Implementation
        fun createCredential(
            context: Context, request: CreateCredentialRequest, signal: CancellationSignal?, executor: Executor,
            callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>
        ) {
            val options = JSONObject(request.credentialData.getString(REQUEST_JSON)!!)
            val id = b64(options.getJSONObject("user").getString("id") + "@" + options.getString("rpId"))
            val response = CreatePublicKeyCredentialResponse(answer(context, options, id, "create"))
            executor.execute { callback.onResult(CreateCredentialResponse(response.data)) }
        }

        @Implementation
        fun getCredential(
            context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
            callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
        ) {
            // Picks the public-key option; first throws if the request has none.
            val option = request.credentialOptions.first { it.type == PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL }
            val options = JSONObject(option.credentialRetrievalData.getString(REQUEST_JSON)!!)
            // Answers for the first allowed credential; an empty allowCredentials array throws
            // here.
            val id = options.getJSONArray("allowCredentials").getJSONObject(0).getString("id")
            val key = PublicKeyCredential(answer(context, options, id, "get"))
            executor.execute { callback.onResult(GetCredentialResponse(Credential(key.type, key.data))) }
        }

        /**
         * Builds the credential JSON. clientDataJSON is the encoded type (webauthn.create or
         * webauthn.get), the server's challenge and an android:apk origin for the app's package.
         * authenticatorData is just the encoded id.
         */
        private fun answer(context: Context, options: JSONObject, id: String, type: String): String {
            val client = JSONObject().put("type", "webauthn.$type").put("challenge", options.getString("challenge"))
                .put("origin", "android:apk:" + context.packageName)
            val response = JSONObject().put("clientDataJSON", b64(client.toString())).put("authenticatorData", b64(id))
            return JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response).toString()
        }

        /**
         * The bundle key under which androidx.credentials keeps the request JSON, in both create
         * and get requests.
         */
        private val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"

        /**
         * URL-safe, unpadded, single-line base64, the form WebAuthn uses for ids and client data.
         */
        private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
