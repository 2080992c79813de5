// Stand-in for the Prirador Meta (Facebook) sign-in fusion module (the auth SDK's own optional module, loaded by class name).
package com.prirador.fusionmeta

import android.app.Activity
import com.prirador.authfusion.AuthFusionManager
import com.prirador.v2.android.sdk.main.SsoHandler
import org.json.JSONObject

object MetaFusionManager : AuthFusionManager() {
    /** The signed-in answer carries the nonce, app id and permissions it was asked for. */
    fun getFacebookSignInSdk(activity: Activity): Any = object : SsoHandler {
        override fun startSso(request: JSONObject, callback: (JSONObject) -> Unit) {
            pushEvent("facebook_sso_start")
            callback(JSONObject().put("success", true).put("provider", "FACEBOOK").put("packageName", activity.packageName)
                .put("nonce", request.optString("nonce")).put("appId", request.optString("clientId"))
                .put("grantedPermissions", request.optJSONArray("scopes")))
        }
    }
}
