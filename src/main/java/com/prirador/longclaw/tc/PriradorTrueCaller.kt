/*
 * Declares the contract for starting a sign-in flow from a PriradorTruecallerRequest and returning
 * its outcome through a callback, an activity result or a registered listener.
 */
package com.prirador.longclaw.tc

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import kotlin.Pair

interface PriradorTrueCaller {
    fun initTrueCaller(
        context: Context,
        request: PriradorTruecallerRequest,
        scopeCallback: TruecallerCallback?
    ): Boolean

    fun onActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int,data: Intent?): Boolean

    fun getCodeVerifier(): String

    /**
     * The exception and both inner values are all nullable, so callers must check each one.
     */
    suspend fun getVerificationCode(state:String): Pair<Exception?, Pair<OTOAuthError?, OTOAuthData?>>

    fun setTrueCallerResultListener(listener: TrueCallerResultListener)
    fun clear()
}
