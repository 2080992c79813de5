/*
 * Checks that one-time codes read automatically during an OTP sign-in reach the caller as
 * OTP_AUTO_READ results, each tagged with the channel it came from. Each test initialises the SDK
 * and starts a login whose server mode is OTP. It waits for an INITIATE result with code 200
 * before any code is fed in. PriradorSdkManager is shut down after every test, so each test starts
 * from a new init.
 */
package com.prirador.autoread.main

import android.content.Intent
import android.content.pm.PackageInfo
import com.prirador.server.SignInServerStandIn
import com.prirador.v2.android.sdk.main.OneTapTestSupport as T
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.model.AuthSource
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import otpreader.AutoReadReader as W

@RunWith(RobolectricTestRunner::class)
class AutoReadTest {
    @After
    fun stop() = PriradorSdkManager.shutdown()

    private fun login() {
        T.server.nextIntentMode = SignInServerStandIn.Mode.OTP
        T.headless("""{"mobile":"+919800000100","channel":"OTP"}""")
        T.result(AuthSource.INITIATE) { it.code == 200 }
    }

    private fun otpRead() = T.results.filter { it.source == AuthSource.OTP_AUTO_READ }

    @Test
    fun otpFromSmsReachesCallerWithItsChannel() {
        T.init()
        login()
        // A code that arrives by SMS is reported with otpAutoReadChannel SMS.
        T.sms("734921")
        val read = T.result(AuthSource.OTP_AUTO_READ).body!!
        assertEquals("734921", read.getString("otp"))
        assertEquals("SMS", read.getString("otpAutoReadChannel"))
    }

    @Test
    fun whatsAppZeroTapOtpReachesCallerAndUnknownHandshakeDoesNothing() {
        T.init()
        // With a package named com.whatsapp installed, the login sends a handshake broadcast
        // addressed to that package, which the test finds in the broadcast log.
        shadowOf(T.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        login()
        val handshake = shadowOf(T.app).broadcastIntents.last { it.action == W.ACTION_OTP_REQUESTED }
        assertEquals("com.whatsapp", handshake.`package`)
        fun answer(id: String, code: String) = T.app.sendBroadcast(
            Intent(W.ACTION_OTP_RETRIEVED).putExtra(W.EXTRA_HANDSHAKE_ID, id).putExtra(W.EXTRA_CODE, code)
        )

        // Broadcasts are handled in order: an answer to an unknown handshake would arrive first.
        answer(UUID.randomUUID().toString(), "999999")
        // Only the answer that carries the handshake id from the request is taken. So the single
        // result holds 246810 with channel WHATSAPP_CONSUMER, and 999999 is ignored.
        answer(handshake.getStringExtra(W.EXTRA_HANDSHAKE_ID)!!, "246810")
        T.waitFor("WhatsApp OTP") { otpRead().isNotEmpty() }
        assertEquals("246810", otpRead().single().body!!.getString("otp"))
        assertEquals("WHATSAPP_CONSUMER", otpRead().single().body!!.getString("otpAutoReadChannel"))
    }
}
