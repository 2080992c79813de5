// Stand-in for the Truecaller OAuth sign-in SDK's bridge (loaded by reflection; Truecaller's SDK is not served).
package com.prirador.longclaw.tc.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.prirador.longclaw.tc.OTOAuthData
import com.prirador.longclaw.tc.OTOAuthError
import com.prirador.longclaw.tc.PriradorTrueCaller
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import com.prirador.longclaw.tc.TrueCallerResultListener
import com.prirador.longclaw.tc.TruecallerCallback
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The consent screen is asked for with [ACTION_CONSENT] (extras [EXTRA_STATE], [EXTRA_CODE_CHALLENGE]);
 * its answer comes back through onActivityResult with [REQUEST_CODE]: RESULT_OK with [EXTRA_CODE]
 * (and the echoed [EXTRA_STATE], optional [EXTRA_SCOPES]) is a success, RESULT_OK without a code
 * means the number must be verified another way, anything else is a failure
 * ([EXTRA_ERROR_CODE], [EXTRA_ERROR_MESSAGE]).
 */
object PriradorTrueCallerManage {
    const val REQUEST_CODE = 0x7c
    const val ACTION_CONSENT = "com.truecaller.android.sdk.CONSENT"
    const val EXTRA_STATE = "state"
    const val EXTRA_CODE_CHALLENGE = "code_challenge"
    const val EXTRA_CODE = "authorization_code"
    const val EXTRA_SCOPES = "scopes_granted"
    const val EXTRA_ERROR_CODE = "error_code"
    const val EXTRA_ERROR_MESSAGE = "error_message"

    const val ERROR_USER_DENIED = 2
    const val ERROR_STATE_MISMATCH = 3
    const val ERROR_VERIFICATION_REQUIRED = 4

    private val manager = Manager()

    fun getInstance(): PriradorTrueCaller = manager

    private class Manager : PriradorTrueCaller {
        private var context = WeakReference<Context>(null)
        private var scopeCallback: TruecallerCallback? = null
        private var listener: TrueCallerResultListener? = null
        private var verifier: String? = null
        private var pendingState: String? = null

        override fun initTrueCaller(
            context: Context,
            request: PriradorTruecallerRequest,
            scopeCallback: TruecallerCallback?
        ): Boolean {
            this.context = WeakReference(context)
            this.scopeCallback = scopeCallback
            return true
        }

        @Synchronized
        override fun getCodeVerifier(): String = verifier
            ?: base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) }).also { verifier = it }

        override suspend fun getVerificationCode(state: String): Pair<Exception?, Pair<OTOAuthError?, OTOAuthData?>> {
            return try {
                val activity = context.get() as? Activity
                    ?: throw IllegalStateException("Truecaller consent needs an activity")
                val resultListener = listener
                    ?: throw IllegalStateException("no Truecaller result listener")
                val waiter = resultListener.startAuthentication()
                pendingState = state
                val challenge = base64Url(
                    MessageDigest.getInstance("SHA-256").digest(getCodeVerifier().toByteArray(Charsets.US_ASCII))
                )
                val consent = Intent(ACTION_CONSENT)
                    .putExtra(EXTRA_STATE, state)
                    .putExtra(EXTRA_CODE_CHALLENGE, challenge)
                activity.runOnUiThread {
                    activity.startActivityForResult(consent, REQUEST_CODE)
                    scopeCallback?.invoke()
                }
                Pair(null, waiter.await())
            } catch (e: Exception) {
                Pair(e, Pair(null, null))
            }
        }

        override fun onActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            if (requestCode != REQUEST_CODE) return false
            val resultListener = listener ?: return false
            val expectedState = pendingState
            pendingState = null
            val code = data?.getStringExtra(EXTRA_CODE)
            val state = data?.getStringExtra(EXTRA_STATE) ?: expectedState
            when {
                resultCode != Activity.RESULT_OK -> resultListener.onFailure(
                    OTOAuthError(
                        data?.getIntExtra(EXTRA_ERROR_CODE, ERROR_USER_DENIED) ?: ERROR_USER_DENIED,
                        data?.getStringExtra(EXTRA_ERROR_MESSAGE) ?: "consent not given"
                    )
                )
                code.isNullOrEmpty() -> resultListener.onVerificationRequired(
                    OTOAuthError(ERROR_VERIFICATION_REQUIRED, "number needs verification")
                )
                state == null || (expectedState != null && state != expectedState) -> resultListener.onFailure(
                    OTOAuthError(ERROR_STATE_MISMATCH, "state mismatch")
                )
                else -> resultListener.onSuccess(
                    OTOAuthData(code, data?.getStringArrayListExtra(EXTRA_SCOPES).orEmpty(), state)
                )
            }
            return true
        }

        override fun setTrueCallerResultListener(listener: TrueCallerResultListener) {
            this.listener = listener
        }

        @Synchronized
        override fun clear() {
            verifier = null
            pendingState = null
            scopeCallback = null
            context = WeakReference(null)
        }

        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
