/*
 * Runs the one-tap account sheet end to end under Robolectric, driven through the SDK manager
 * against a local sign-in server held by the test support object T. showSheet signs a number in
 * first, so the merchant config lists it as a device-bound identity. It then starts an OTP session
 * and waits until the fragment tagged onetap has a view. The tests check events counted by T, the
 * sheet's texts and consent link, the intent request naming the picked identity, OTP auto-read in
 * one-tap mode, both cancel paths, and the sheet's return after activity recreation.
 */
package onetap.sheet

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.prirador.v2.android.sdk.main.OneTapTestSupport as T
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.main.PriradorServiceImpl
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthSource
import com.gf.aarohi.chat.R
import com.prirador.server.SignInServerStandIn
import onetap.model.AuthConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OneTapSheetTest {
    private lateinit var activity: FragmentActivity
    /**
     * Finds a TextView and fails at once with a NullPointerException if the id is missing.
     */
    private fun android.view.View.tv(id: Int) = findViewById<TextView>(id)!!

    /** A number signed in earlier is this device's identity: one-tap without a contact offers it in the sheet. */
    private fun showSheet(mobile: String): OneTapSheetFragment {
        T.init()
        T.login(mobile)
        // Only this second init's activity is kept. The sheet attaches to it after the login has
        // already happened.
        activity = T.init()
        val service = PriradorSdkManager.getService() as PriradorServiceImpl
        // The identity reaches the merchant config asynchronously, so the test polls for a
        // non-empty deviceBindIdentities before it starts the session.
        T.waitFor("merchant config") { service.getAuthHandlerPublic().getMerchantConfig()?.deviceBindIdentities?.isNotEmpty() == true }
        T.call { PriradorSdkManager.startSession(ApiRequest(), AuthConfig(requestMode = "OTP")) }
        T.waitFor("sheet") { activity.supportFragmentManager.findFragmentByTag("onetap")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("onetap") as OneTapSheetFragment
    }

    @After
    fun stop() = PriradorSdkManager.shutdown()

    @Test
    fun sheetOffersIdentitiesAndPickRunsOneTapWithAutoReadOtp() {
        val sheet = showSheet("+919800000001")
        val view = sheet.requireView()
        assertEquals(1, T.events("dialogShown"))
        assertEquals("Choose an account to continue", view.tv(R.id.titleTv).text.toString())
        val consent = view.tv(R.id.consentTv)
        assertEquals("I agree to the terms", consent.text.toString())
        // Tapping the consent text opens the server's tnc URL, which shows up as the next started
        // activity.
        consent.performClick()
        assertEquals("${T.server.url}tnc", shadowOf(activity).nextStartedActivity.dataString)

        val list = view.findViewById<RecyclerView>(R.id.recyclerView)!!
        // A RecyclerView creates rows only after measure and layout; a 1000 by 1000 pass makes the
        // row at position 0 available.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("+919800000001", row.tv(R.id.contactTv).text.toString())
        // The server's next intent answer is set to OTP mode with this code before the tap sends
        // the request.
        T.server.nextIntentMode = SignInServerStandIn.Mode.OTP
        T.server.nextOtp = "482913"
        row.performClick()
        assertEquals(1, T.events("contactSelected"))
        assertEquals("Signing you in", view.tv(R.id.titleTv).text.toString())
        // The intent names the picked identity; its answer closes the sheet without a cancel.
        val dbiId = (PriradorSdkManager.getService() as PriradorServiceImpl).getAuthHandlerPublic().getMerchantConfig()!!.deviceBindIdentities!![0].dbiId
        // The request arrives later than the tap, so the test polls until an intent request names
        // the first identity's dbiId, then checks that it is the first entry in uiIds.
        T.waitFor("intent") { T.server.requests("/intent/").lastOrNull()?.body?.contains(dbiId) == true }
        assertEquals(dbiId, org.json.JSONObject(T.server.requests("/intent/").last().body).getJSONArray("uiIds").getString(0))
        T.waitFor("sheet closed") { !sheet.isAdded }
        assertEquals(0, T.events("userCancelled"))

        // In one-tap mode the OTP read from the SMS is verified at once.
        T.sms("482913")
        T.result(AuthSource.ONETAP)
        val otp = org.json.JSONObject(T.server.requests("/otp/").last().body)
        assertEquals("482913", otp.getString("otp"))
        assertEquals("SMS", otp.getString("otpAutoReadChannel"))
        // No result with the OTP_AUTO_READ source: the code read from the SMS completes the
        // one-tap flow instead of producing a separate auto-read result.
        assertTrue(T.results.none { it.source == AuthSource.OTP_AUTO_READ })
    }

    @Test
    fun useDifferentAndCancelSendUserCancelled() {
        val sheet = showSheet("+919800000002")
        // Tapping "use different" is the first of the two cancel paths counted here.
        sheet.requireView().tv(R.id.useDifferentTv).performClick()
        T.waitFor("cancel") { T.events("userCancelled") == 1 }

        // A second session with a default AuthConfig shows the sheet again, and this time it is
        // closed by cancelling its dialog.
        T.call { PriradorSdkManager.startSession(ApiRequest(), AuthConfig()) }
        T.waitFor("sheet") { activity.supportFragmentManager.findFragmentByTag("onetap")?.view != null }
        (activity.supportFragmentManager.findFragmentByTag("onetap") as OneTapSheetFragment).dialog!!.cancel()
        T.waitFor("cancel") { T.events("userCancelled") == 2 }
        // Neither cancel path counts a contact selection.
        assertEquals(0, T.events("contactSelected"))
    }

    @Test
    fun rotationRecreatesSheetWithoutCancel() {
        showSheet("+919800000001")
        // recreate destroys and rebuilds the activity. The sheet is expected to show a second time
        // with no cancel counted.
        activity.recreate()
        T.waitFor("sheet shown again") { T.events("dialogShown") == 2 }
        assertEquals(0, T.events("userCancelled"))
    }
}
