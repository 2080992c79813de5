package app.device

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * App and device facts sent with requests, and the SMS Retriever hash of this app.
 */
object OtpHashUtil {
    @Volatile
    private var otpHash = ""

    /** The hash is the first 11 characters of the app's signature hash. */
    fun initialize(context: Context) {
        if (otpHash.isEmpty()) otpHash = AppUtils.getSignatureHash(context).take(11)
    }

    fun otpHash(): String = otpHash

    fun isPasskeySupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    fun collectAppInfo(context: Context): JSONObject = JSONObject()
        .put("packageName", context.packageName)
        .put("hasWhatsapp", AppUtils.isWhatsAppInstalled(context).toString())

    fun collectDeviceInfo(context: Context): JSONObject = JSONObject()
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("osVersion", Build.VERSION.RELEASE)
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("networkInfo", NetworkInfoProvider(context).getNetworkInfo())
}
