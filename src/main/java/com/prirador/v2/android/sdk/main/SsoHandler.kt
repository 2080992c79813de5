package com.prirador.v2.android.sdk.main

import org.json.JSONObject

/**
 * A sign-in SDK of an optional fusion module (Google or Meta), as loadOptionalModules gets it.
 */
internal interface SsoHandler {
    fun startSso(request: JSONObject, callback: (JSONObject) -> Unit)
}
