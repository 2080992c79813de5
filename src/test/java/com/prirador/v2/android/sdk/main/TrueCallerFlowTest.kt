/*
 * Checks the Truecaller branch through the shared OneTapTestSupport object: the consent screen is
 * opened for result, its answer is fed back through onActivityResult, and the outcome reaches the
 * caller. consentState sets up the flow, makes the server answer TRUECALLER and returns the state
 * extra carried by the consent intent. The tests echo that state back in their answer. Each test
 * ends with shutdown.
 */
package com.prirador.v2.android.sdk.main

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import com.prirador.longclaw.tc.impl.PriradorTrueCallerManage as TC
import com.prirador.server.SignInServerStandIn
import com.prirador.v2.android.sdk.main.OneTapTestSupport as T
import com.prirador.v2.android.sdk.model.AuthSource
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrueCallerFlowTest {
    @After
    fun stop() = PriradorSdkManager.shutdown()

    /** The server asks for Truecaller; returns the state its consent screen was opened with. */
    private fun consentState(activity: FragmentActivity): String {
        assertTrue(PriradorSdkManager.startTrueCallerFlow(activity, PriradorTruecallerRequest()) {})
        T.server.nextIntentMode = SignInServerStandIn.Mode.TRUECALLER
        // start launches the headless call without waiting for it, so the consent launch can be
        // caught while the call runs.
        T.start { T.startHeadless("""{"channel":"TRUECALLER"}""") }
        var consent: Intent? = null
        // Taking nextStartedActivityForResult removes the launch, so the also stores its intent
        // before the null check ends the wait.
        T.waitFor("consent") { shadowOf(activity).nextStartedActivityForResult?.also { consent = it.intent } != null }
        assertEquals(TC.ACTION_CONSENT, consent!!.action)
        return consent!!.getStringExtra(TC.EXTRA_STATE)!!
    }

    @Test
    fun authorizationCodeIsExchangedForOneTapAndUid() {
        val activity = T.init()
        val state = consentState(activity)
        PriradorSdkManager.onActivityResult(
            TC.REQUEST_CODE, Activity.RESULT_OK,
            Intent().putExtra(TC.EXTRA_CODE, "tc-code").putExtra(TC.EXTRA_STATE, state)
        )
        T.result(AuthSource.ONETAP)
        val sso = JSONObject(JSONObject(T.server.requests("/code/").last().body).getString("ssoSdkResponse"))
        assertEquals("tc-code", sso.getString("code"))
        // The state equals the nonce of one server transaction, whose uid the SDK must report and
        // keep.
        val uid = T.server.transactions.values.first { it.nonce == state }.uid
        assertEquals(uid, PriradorSdkManager.getUid())
        // The uid is also kept under prirador_longclaw_uid in the SDK's storage.
        assertEquals(uid, PriradorSdkManager.getStorage()!!.getString("prirador_longclaw_uid"))
    }

    @Test
    fun refusedConsentReachesCallerAsError() {
        val activity = T.init()
        val state = consentState(activity)
        PriradorSdkManager.onActivityResult(
            TC.REQUEST_CODE, Activity.RESULT_CANCELED,
            Intent().putExtra(TC.EXTRA_ERROR_CODE, TC.ERROR_USER_DENIED)
        )
        // A denied consent reaches the caller as INITIATE with code 400, carrying the Truecaller
        // error code as a string.
        val error = T.result(AuthSource.INITIATE) { it.code == 400 }
        assertEquals(TC.ERROR_USER_DENIED.toString(), error.body!!.getString("errorCode"))
        assertTrue(T.results.none { it.source == AuthSource.ONETAP })
        // The user consents later, with no one waiting any more: that result still signs in.
        PriradorSdkManager.onActivityResult(
            TC.REQUEST_CODE, Activity.RESULT_OK,
            Intent().putExtra(TC.EXTRA_CODE, "tc-code").putExtra(TC.EXTRA_STATE, state)
        )
        T.result(AuthSource.ONETAP)
    }
}
