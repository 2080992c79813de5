/*
 * Collects app info, device info and a BiometricManager once per instance, then serves them to
 * biometric checks and to the info JSON builders. init(context) must run before any getter,
 * builder or biometric check, because the lateinit fields throw until it has set them.
 * Initialization is double-checked: a volatile flag is read without locking, then read again
 * inside the lock before the fields are filled. The two builders differ only in how they get
 * device-id info, one suspending and one synchronous.
 */
package app.init

import android.content.Context
import app.device.OtpHashUtil
import org.json.JSONObject
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators

internal class CredentialClientInfo {
    val listeners: MutableList<CredentialClient.Listener> = mutableListOf()

    /**
     * Volatile so that the unlocked check in init sees a true value written by another thread
     * inside the lock.
     */
    @field:Volatile
    private var initialized: Boolean = false

    private lateinit var appInfo: JSONObject

    private var packageName: String = ""

    private lateinit var deviceInfo: JSONObject

    private lateinit var biometricManager: BiometricManager

    private val lock = Any()

    fun getAppInfo(): JSONObject = appInfo

    fun getDeviceInfo(): JSONObject = deviceInfo

    // Extra params added to every analytics event; none are set.
    fun getExtraParams(): JSONObject = JSONObject()

    /**
     * Any nonzero status counts, so an enrolled device credential alone makes this true.
     */
    fun isBiometricAvailable(): Boolean = checkBiometricStatus() != 0

    // Each authenticator that can authenticate (BIOMETRIC_SUCCESS) raises the status to the next value
    fun checkBiometricStatus(): Int {
        // check throws IllegalStateException on false, and the catch keeps the last value reached.
        // If the credential and weak checks pass but strong fails, the result is 3; if the first
        // check fails, it is 0.
        var status = 0
        try {
            check(biometricManager.canAuthenticate(Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
            status = 1
            check(biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS)
            status = 3
            check(biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS)
            status = 7
        } catch (e: Throwable) {
        }
        return status
    }

    suspend fun buildInfoJson(): JSONObject {
        val jsonObject = JSONObject()
        // Each part is stored as a string, so the nested objects appear as escaped JSON text
        // rather than as nested objects.
        val deviceIdInfo = SdkInitializer.getDeviceIdInfo()
        jsonObject
            .put("appInfo", getAppInfo().toString())
            .put("deviceInfo", getDeviceInfo().toString())
            .put("deviceIdInfo", deviceIdInfo.toString())
        return jsonObject
    }

    fun buildInfoJsonSync(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject
            .put("appInfo", getAppInfo().toString())
            .put("deviceInfo", getDeviceInfo().toString())
        jsonObject
            .put("deviceIdInfo", SdkInitializer.getDeviceIdInfoSync().toString())
        return jsonObject
    }

    fun init(context: Context) {
        // Fast path without the lock once initialization has finished.
        if (initialized) return

        synchronized(lock) {
            // Re-checked under the lock so that a second thread waiting here does not collect the
            // info again.
            if (initialized) return@init
            appInfo = OtpHashUtil.collectAppInfo(context)
            // getString throws JSONException if the key is missing; the flag then stays false, so
            // a later init call tries again.
            packageName = appInfo.getString("packageName")
            deviceInfo = OtpHashUtil.collectDeviceInfo(context)
            biometricManager = BiometricManager.from(context)
            initialized = true
        }
    }
}
