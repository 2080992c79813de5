// Stand-in for the Prirador Google sign-in fusion module (the auth SDK's own optional module, loaded by class name).
package com.prirador.fusiongoogle

import android.content.Context
import com.prirador.authfusion.AuthFusionManager
import com.prirador.v2.android.sdk.main.SsoHandler
import org.json.JSONObject

object GoogleFusionManager : AuthFusionManager() {
    /** The signed-in answer carries the nonce, client id and scopes it was asked for. */
    fun getGoogleCredentialSdk(context: Context): Any = object : SsoHandler {
        override fun startSso(request: JSONObject, callback: (JSONObject) -> Unit) {
            pushEvent("google_sso_start")
            callback(JSONObject().put("success", true).put("provider", "GOOGLE").put("packageName", context.packageName)
                .put("nonce", request.optString("nonce")).put("clientId", request.optString("clientId"))
                .put("grantedScopes", request.optJSONArray("scopes")))
        }
    }
}
