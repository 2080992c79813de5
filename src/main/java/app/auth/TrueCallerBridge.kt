/*
 * Connects PriradorTrueCaller's result callbacks to the app's auth flow. A caller gets a
 * CompletableDeferred from startAuthentication, and the listener callbacks complete it with an
 * (error, data) pair. When no deferred is waiting, or the waiting one has already completed, the
 * result is exchanged on the service scope and handed to invokeResponse, using the code verifier
 * saved in preferences. initialize must run before fetchVerificationCode or any exchange, because
 * those read the lateinit fields it sets. A successful exchange posts the code and verifier to
 * authUseCase.fetchAuthResult, while failures are reported in the background and become a 400
 * AuthResult.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import app.device.Logger
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.longclaw.tc.OTOAuthData
import com.prirador.longclaw.tc.OTOAuthError
import com.prirador.longclaw.tc.PriradorTrueCaller
import com.prirador.longclaw.tc.PriradorTruecallerRequest
import com.prirador.longclaw.tc.TrueCallerResultListener
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.main.PriradorServiceImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The instance registers itself as the listener in initialize, so every SDK callback arrives here;
 * useCaseProvider is read for authUseCase on each exchange.
 */
internal class TrueCallerBridge(
    private val useCaseProvider: ServiceState
) : TrueCallerResultListener {

    private lateinit var priradorTrueCaller: PriradorTrueCaller
    /**
     * Holds the deferred from the latest startAuthentication call and is never reset, so a second
     * callback finds it completed and goes to dispatchResult.
     */
    private var pendingResult: CompletableDeferred<Pair<OTOAuthError?, OTOAuthData?>>? = null
    private lateinit var sharedPref: SharedPreferences

    /**
     * Each call replaces pendingResult, so an earlier deferred that has not completed will no
     * longer be completed by any callback.
     */
    override suspend fun startAuthentication(): CompletableDeferred<Pair<OTOAuthError?, OTOAuthData?>> {
        return coroutineScope {
            val deferred = CompletableDeferred<Pair<OTOAuthError?, OTOAuthData?>>()
            pendingResult = deferred
            deferred
        }
    }

    override fun onSuccess(data: OTOAuthData) {
        Logger.logDebug(data.toString())
        val result = Pair(null, data)
        // A waiting caller gets the result through its deferred. With no waiter, the result goes
        // to dispatchResult on the low-memory path instead. A deferred that has already completed
        // takes no result (complete answers false), so a later result is dispatched.
        if (pendingResult?.complete(result) != true) {
            dispatchResult(result)
        }
    }

    override fun onFailure(error: OTOAuthError) {
        val result = Pair(error, null)
        if (pendingResult?.complete(result) != true) {
            dispatchResult(result)
        }
    }

    /**
     * A verification-required callback is treated like a failure. With a null error, the pair is
     * (null, null), which the exchange later reports as errorCode 15001.
     */
    override fun onVerificationRequired(error: OTOAuthError?) {
        val result = Pair(error, null)
        if (pendingResult?.complete(result) != true) {
            dispatchResult(result)
        }
    }

    fun clearSession() {
        // Does nothing if initialize never ran, so clearing before setup is harmless.
        if (!::priradorTrueCaller.isInitialized) return
        priradorTrueCaller.clear()
    }

    /**
     * Needs initialize first, because sharedPref and priradorTrueCaller are lateinit and reading
     * them earlier throws. The saved verifier is read and removed once by a dispatched (isDwm)
     * exchange.
     */
    suspend fun fetchVerificationCode(state: String): Pair<Exception?, Pair<OTOAuthError?, OTOAuthData?>> {
        // Keep the code verifier in preferences for the low-memory flow
        sharedPref.edit {
            putString("prirador_low_mem_code_verifier", priradorTrueCaller.getCodeVerifier())
        }
        return priradorTrueCaller.getVerificationCode(state)
    }

    /**
     * Creates the TrueCaller instance by reflection on first use and initializes it.
     */
    fun initialize(
        context: Context,
        request: PriradorTruecallerRequest,
        scopeCallback: () -> Unit
    ): Boolean {
        // The outer check skips the lock on later calls, and the inner check stops two threads
        // that both passed it from creating two instances.
        if (!::priradorTrueCaller.isInitialized) {
            synchronized(this) {
                if (!::priradorTrueCaller.isInitialized) {
                    // Class.forName throws if the implementation class is absent, and the
                    // exception leaves initialize uncaught. getField("INSTANCE") reads the Kotlin
                    // object's static singleton, which is why get takes null.
                    val managerClass = Class.forName("com.prirador.longclaw.tc.impl.PriradorTrueCallerManage")
                    val managerInstance = managerClass.getField("INSTANCE").get(null)
                    val caller = managerClass.getMethod("getInstance")
                        .invoke(managerInstance) as PriradorTrueCaller

                    caller.setTrueCallerResultListener(this)
                    // sharedPref is assigned before priradorTrueCaller. Once the isInitialized
                    // check passes, sharedPref is therefore also set.
                    sharedPref = context.getSharedPreferences(
                        "prirador_low_mem_pref",
                        Context.MODE_PRIVATE
                    )
                    priradorTrueCaller = caller
                }
            }
        }
        // Runs on every call, including when the instance already existed, so the SDK is
        // re-initialized with each new request.
        return priradorTrueCaller.initTrueCaller(
            context,
            request,
            scopeCallback
        )
    }

    fun handleActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Without an instance the activity result is reported as unhandled.
        if (!::priradorTrueCaller.isInitialized) return false
        return try {
            priradorTrueCaller.onActivityResult(activity, requestCode, resultCode, data)
        } catch (t: Throwable) {
            PriradorSdkManager.sendEvent("native_truecaller_activity_result_error", JSONObject().apply {
                put("error_message", t.message ?: "truecaller activity result error")
                put("prirador_truecaller_instance", "isInit: ${::priradorTrueCaller.isInitialized}")
            })
            false
        }
    }

    /**
     * The error JSON is sent on PriradorServiceImpl.scope, which coroutineScope does not wait for,
     * so the 400 result returns without waiting for the report.
     */
    suspend fun handleException(exception: Exception): AuthResult {
        return coroutineScope {
            val authUseCase = useCaseProvider.authUseCase

            val responseJson = buildExceptionJson(exception)

            PriradorServiceImpl.scope.launch {
                authUseCase.fetchAuthResult(
                    queryParams = mapOf("ssoSdkResponse" to responseJson.toString()),
                )
            }

            AuthResult(
                source = AuthSource.INITIATE,
                response = responseJson,
                statusCode = 400
            )
        }
    }

    /**
     * Uses the live code verifier, since this path runs in the same process that started the flow.
     */
    suspend fun exchangeAuthCodeDirect(
        result: Pair<OTOAuthError?, OTOAuthData?>,
        uidSetter: (String) -> Unit
    ): AuthResult {
        return exchangeAuthCode(result, uidSetter, isDwm = false)
    }

    private fun dispatchResult(result: Pair<OTOAuthError?, OTOAuthData?>) {
        // The result is silently dropped when the service is not an PriradorServiceImpl.
        val svc = PriradorSdkManager.getService() as? PriradorServiceImpl ?: return

        // Listener callbacks are not suspend functions, so the exchange is launched on the service
        // scope, and the uid goes to PriradorSdkManager.onFetchUId.
        PriradorServiceImpl.scope.launch {
            svc.invokeResponse(exchangeAuthCode(result, PriradorSdkManager::onFetchUId, isDwm = true))
        }
    }

    private suspend fun exchangeAuthCode(result: Pair<OTOAuthError?, OTOAuthData?>, uidSetter: (String) -> Unit, isDwm:Boolean): AuthResult {
        return coroutineScope {
            val authUseCase = useCaseProvider.authUseCase
            // No data means failure. For example, onVerificationRequired(null) gives (null, null),
            // which produces errorMessage "truecaller sdk null error" and errorCode "15001" both
            // here and in buildErrorResult.
            val data = result.second ?: run {
                val err = result.first
                val errorJson = JSONObject()
                errorJson.put("success", false)
                if (err != null) {
                    errorJson.put("errorMessage", err.errorMessage)
                    errorJson.put("errorCode", err.errorCode.toString())
                } else {
                    errorJson.put("errorMessage", "truecaller sdk null error")
                    errorJson.put("errorCode", "15001")
                }
                Logger.logDebug("verifying in truecaller error")


                PriradorServiceImpl.scope.launch {
                    authUseCase.fetchAuthResult(
                        queryParams = mapOf("ssoSdkResponse" to errorJson.toString()),
                    )
                }

                return@coroutineScope buildErrorResult(err)
            }

            // On the dispatched path, the verifier saved by fetchVerificationCode is used once and
            // then removed. A missing or empty value falls back to the instance's current
            // verifier.
            val codeVerifier = if(isDwm) {
                var codeVerifier = sharedPref.getString("prirador_low_mem_code_verifier", "") ?: ""
                sharedPref.edit {
                    remove("prirador_low_mem_code_verifier")
                }
                if (codeVerifier.isEmpty()) {
                    codeVerifier = priradorTrueCaller.getCodeVerifier()
                }
                codeVerifier
            }else {
                priradorTrueCaller.getCodeVerifier()
            }

            val jsonObject = JSONObject()
            jsonObject.put("success", true)
            jsonObject.put("code", data.authorizationCode)
            jsonObject.put("codeVerifier", codeVerifier)
            jsonObject.put("state", data.state)

            // Unlike the error report, this call is awaited. When the pair's second value is
            // non-null it is passed to uidSetter, and the first value becomes the returned
            // AuthResult.
            val result = authUseCase.fetchAuthResult(
                queryParams = mapOf("ssoSdkResponse" to jsonObject.toString()),
            )
            result.second?.let { uid -> uidSetter(uid) }
            return@coroutineScope result.first
        }
    }

    /**
     * A null exception message falls back to a fixed text, and the code is always "15001".
     */
    private fun buildExceptionJson(exception: Exception): JSONObject = JSONObject()
        .put("success", false)
        .put("errorMessage", exception.message ?: "truecaller sdk exception")
        .put("errorCode", "15001")

    /**
     * Unlike the JSON sent to fetchAuthResult, this response has no "success" key, and the status
     * is always 400.
     */
    private fun buildErrorResult(error: OTOAuthError?): AuthResult = AuthResult(
        AuthSource.INITIATE,
        JSONObject()
            .put("errorCode", error?.errorCode?.toString() ?: "15001")
            .put("errorMessage", error?.errorMessage ?: "truecaller sdk null error"),
        400
    )

    companion object
}
