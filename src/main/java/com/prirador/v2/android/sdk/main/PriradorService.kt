/*
 * Declares the login operations that one service offers to its driver: starting the one-tap and
 * OTP flows, stopping them, logging events, passing activity results and provider events, and
 * handing out its internal handlers. Results of a flow come back through callbacks rather than
 * return values.
 */
package com.prirador.v2.android.sdk.main

import android.content.Context
import android.content.Intent
import app.auth.AuthUseCase
import app.auth.MerchantConfigManager
import app.auth.ServiceState
import app.auth.TimerController
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import com.prirador.longclaw.tc.TruecallerCallback
import com.prirador.v2.android.sdk.model.ApiRequest
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.ProviderType
import com.prirador.v2.android.sdk.model.SdkEvent
import com.prirador.v2.android.sdk.model.SessionInfo
import onetap.model.AuthConfig
import org.json.JSONObject

/**
 * What PriradorSdkManager drives: the login flows of one activity.
 */
internal interface PriradorService {
    /**
     * Suspends. The session info and token of the attempt reach the caller only through
     * onSessionInfo and onToken, since the call returns Unit.
     */
    suspend fun startOnetapFlow(
        request: ApiRequest,
        onetapRequest: AuthConfig,
        onSessionInfo: (SessionInfo) -> Unit,
        onToken: (String) -> Unit
    )

    /**
     * Unlike startOnetapFlow, this also takes responseCb, which receives the AuthResult values the
     * flow produces.
     */
    suspend fun startOtpFlow(
        request: ApiRequest,
        responseCb: (AuthResult) -> Unit,
        onSessionInfo: (SessionInfo) -> Unit,
        onToken: (String) -> Unit
    )

    /**
     * token and musid default to null, so an event can be logged with just its name and params.
     */
    fun logEvent(eventName: String, eventParams: JSONObject, token: String? = null, musid: String? = null)

    suspend fun fetchData(params: Map<String, String>, onJob: (String) -> Unit)

    fun sendProviderEvent(event: SdkEvent, isFallback: Boolean, providerType: ProviderType, providerInfo: Map<String, String>)

    suspend fun isHeadlessEnabled(): Boolean

    fun stopOnetap()

    fun stopFlow()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun initTrueCaller(context: Context, request: PriradorTruecallerRequest, callback: TruecallerCallback): Boolean

    fun registerResponseCallback(callback: (AuthResult) -> Unit)

    /**
     * The return types are the guide here: getSmsHandlerPublic gives a TimerController,
     * getServerHandlerPublic an AuthUseCase and getAuthHandlerPublic a MerchantConfigManager.
     */
    fun getService(): ServiceState

    fun getSmsHandlerPublic(): TimerController

    fun getServerHandlerPublic(): AuthUseCase

    fun getAuthHandlerPublic(): MerchantConfigManager
}
