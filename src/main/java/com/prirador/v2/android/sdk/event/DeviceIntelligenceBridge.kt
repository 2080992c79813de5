package com.prirador.v2.android.sdk.event

import app.device.Logger
import com.prirador.v2.android.sdk.main.PriradorServiceImpl
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * Bridge to the optional device-intelligence module, which fingerprints the device for a login.
 * Without the module it is inactive and no fingerprinting starts.
 */
internal class DeviceIntelligenceBridge(private val logger: (String, JSONObject) -> Unit) {
    private val module: Any? = try {
        Class.forName("com.prirador.impl.veritaserum.PriradorDeviceIntelligence").getField("INSTANCE").get(null)
    } catch (e: Exception) {
        null
    }

    fun isActive(): Boolean = module != null

    /** Runs the module's fingerprinting with these ids; true once it has succeeded. */
    fun start(params: Map<String, String?>, invokeMap: Map<String, Any?>): Deferred<Boolean> =
        PriradorServiceImpl.scope.async {
            val target = module ?: return@async false
            try {
                val method = target.javaClass.getMethod("start", Map::class.java, Map::class.java)
                method.invoke(target, params, invokeMap) as? Boolean ?: false
            } catch (e: Exception) {
                Logger.logDebugException(e)
                logger("native_auth_fp_error", JSONObject().put("errorMessage", e.message ?: "fingerprinting failed"))
                false
            }
        }
}
