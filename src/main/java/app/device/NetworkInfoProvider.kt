/*
 * Gathers cellular and connectivity state from TelephonyManager and ConnectivityManager. The
 * companion picks a TelephonyManager bound to the default data subscription when it can, and
 * decides whether mobile data is both enabled and carried by a cellular network. getNetworkInfo
 * builds a JSON snapshot of the transport type and, with a ready SIM, the carrier name, country
 * and operator codes, flags written as strings. Exceptions in the data-enabled check are reported
 * through SdkManager.sendEvent and answered by a connectivity fallback.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lint's missing-permission check is off for the whole class, so nothing at build time confirms
 * the permissions these telephony and connectivity reads need.
 */
@SuppressLint("MissingPermission")
class NetworkInfoProvider(private val context: Context) {

    companion object {
        /**
         * Checks if a cellular transport network exists via [ConnectivityManager].
         * Used as a fallback when TelephonyManager-based checks fail.
         */
        private fun hasCellularTransport(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return try {
                // No active network, or no capabilities for it, counts as no cellular transport.
                val activeNetwork = cm.activeNetwork ?: return false
                val nc = cm.getNetworkCapabilities(activeNetwork) ?: return false
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } catch (e: Exception) {
                // Failures are reported as a native_exception event with the message and exception
                // text, then answered with false.
                SdkManager.sendEvent(
                    "native_exception", JSONObject().apply {
                        put("error_message", e.message ?: "something went wrong")
                        put("exception", e.toString())
                    }
                )
                false
            }
        }

        @Suppress("DEPRECATION")
        private fun isDataEnabledCompat(telephonyManager: TelephonyManager, context: Context): Boolean {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26+: use isDataEnabled
                    telephonyManager.isDataEnabled
                } else {
                    // API < 26: getDataState() returns DATA_CONNECTED when mobile data is active
                    telephonyManager.dataState == TelephonyManager.DATA_CONNECTED
                }
            } catch (e: Exception) {
                // Fall back to a basic connectivity check via ConnectivityManager.
                SdkManager.sendEvent(
                    "native_exception", JSONObject().apply {
                        put("error_message", e.message ?: "something went wrong")
                        put("exception", e.toString())
                    }
                )
                // The fallback answers true only when the active network has cellular transport,
                // so a device on Wi-Fi reports false here even with data enabled.
                hasCellularTransport(context)
            }
        }

        /**
         * Returns the TelephonyManager for the default data subscription,
         * or the default TelephonyManager if that cannot be created.
         */
        fun getTelephonyManager(context: Context): TelephonyManager {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            return try {
                // Catching Throwable means errors as well as exceptions, for instance from a
                // platform lacking this call, fall back to the unbound manager.
                telephonyManager.createForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId())
            } catch (_: Throwable) {
                telephonyManager
            }
        }

        /**
         * Determines if a device has an active cellular connection.
         *
         * @param context The Android context.
         * @return True if the device has an active cellular connection, false otherwise.
         */
        fun hasCellularConnection(context: Context): Boolean {
            val telephonyManager = getTelephonyManager(context)
            // Both must hold: data enabled, and some known network with cellular transport; when
            // data is off the scan is skipped. This scans allNetworks rather than only the active
            // one, so a cellular network kept up behind Wi-Fi still counts.
            return isDataEnabledCompat(telephonyManager, context) &&
                    try {
                        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        connectivityManager.allNetworks.any { network ->
                            connectivityManager.getNetworkCapabilities(network)
                                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                        }
                    } catch (_: Exception) {
                        // A failing scan answers false without sending an event.
                        false
                    }
        }
    }

    private fun buildNetworkJson(): JSONObject {
        return JSONObject().apply {
            put("currentTransportType", getTransportType(context))
            val telephonyManager = getTelephonyManager(context)
            // Any SIM state other than ready, such as absent or locked, leaves only the transport
            // type and isSimInserted set to false.
            if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                val carrierName = telephonyManager.networkOperatorName ?: ""
                val isoCountryCode = telephonyManager.simCountryIso ?: ""

                var simOperator = try {
                    val networkOperator = telephonyManager.networkOperator ?: ""
                    // An empty registered-network operator falls back to the SIM's operator code.
                    if (networkOperator.isEmpty()) telephonyManager.simOperator else networkOperator
                } catch (_: Exception) {
                    telephonyManager.simOperator
                }
                val isMobileNetworkEnabled = isDataEnabledCompat(telephonyManager, context)
                // The flag is computed on every API level but written only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    put("isMobileNetworkEnabled", isMobileNetworkEnabled.toString())
                }
                put("isSimInserted", true.toString())

                val carrierArray = JSONArray()
                try {
                    val carrierObj = JSONObject().apply {
                        put("carrierName", carrierName)
                        put("isoCountryCode", isoCountryCode)
                        // Operator codes split after three digits: 310260 gives mobileCountryCode
                        // 310 and mobileNetworkCode 260. A shorter or null code throws, is logged,
                        // and leaves carriers as an empty array.
                        put("mobileNetworkCode", simOperator.substring(3))
                        put("mobileCountryCode", simOperator.substring(0, 3))
                    }
                    carrierArray.put(carrierObj)
                } catch (e: Exception) {
                    Logger.logError(e)
                }
                put("carriers", carrierArray)
            } else {
                put("isSimInserted", false.toString())
            }
        }
    }

    private fun getTransportType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return "No internet connection"
        val nc = cm.getNetworkCapabilities(activeNetwork) ?: return "No internet connection"
        // Order matters when a network has several transports: one with both Wi-Fi and cellular
        // reports WiFi.
        return when {
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile Data"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "LoWPAN"
            else -> "Unknown"
        }
    }

    fun getNetworkInfo(): JSONObject = buildNetworkJson()

}
