/*
 * Shapes SDK data for sending: buildEventParams flattens an analytics event into a string map of
 * identifiers from SdkInitializer and SdkManager, a UTC timestamp and the event's own JSON, and
 * handleResponse turns an AuthResult into a JSON envelope plus token and user id for a callback.
 * Smaller helpers build an error object, hand out the shared Gson and copy a map in iteration
 * order.
 */
package app.device

import com.google.gson.Gson
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager
import app.init.SdkInitializer
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

object SdkSerializer {
    /**
     * One shared instance that formats in the device's default locale, in UTC as its 'Z' says.
     */
    private val isoDateFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private val gson = Gson()

    /**
     * Adds the current request and every config extra param to jsonEventParams in place before
     * serialising it into event_params, so the caller's object changes too. A JSONException stops
     * filling midway and returns the keys already put.
     */
    fun buildEventParams(event: String, jsonEventParams: JSONObject): HashMap<String, String> {
        val analyticsEventParams = hashMapOf<String, String>()
        try {
            analyticsEventParams.put("event_name", event)
            analyticsEventParams.put("platform", "android-headless")
            analyticsEventParams.put("sdk_version", "0.8.1")
            analyticsEventParams.put("inid", SdkInitializer.inId)
            analyticsEventParams.put("tsid", SdkInitializer.tsId)
            analyticsEventParams.put("mid", SdkManager.version)
            analyticsEventParams.put("event_id", SdkManager.nextId().toString())
            SdkManager.getCurrentRequest()?.toJson()?.let {
                jsonEventParams.put("request", it.toString())
            }
            analyticsEventParams.put(
                "event_timestamp",
                isoDateFormat.format(System.currentTimeMillis())
            )

            analyticsEventParams.put(
                "device_info",
                SdkManager.config.getDeviceInfo().toString())

            if(SdkManager.getToken().isNotBlank()) analyticsEventParams.put("mtid", SdkManager.getToken())

            val extraParams = SdkManager.config.getExtraParams()

            for (key in extraParams.keys()) {
                key?.let {
                    val value = extraParams.optString(it, "")
                    // Extra params overwrite any event param with the same key, and optString
                    // turns every value into a string.
                    jsonEventParams.put(it, value)
                }
            }

            analyticsEventParams.put("event_params", jsonEventParams.toString())

        } catch (exception: JSONException) {
            Logger.logError(exception)
        }
        return analyticsEventParams
    }

    fun buildErrorJson(errorCode: String, errorMessage: String): JSONObject = JSONObject().apply {
        put("errorCode", errorCode)
        put("errorMessage", errorMessage)
    }

    /**
     * Synchronization covers only this getter; every caller receives the same Gson instance.
     */
    @Synchronized
    fun getGson(): Gson = gson

    /**
     * For a null result the callback gets the bare status object with statusCode -1 and null token
     * and user id. Otherwise it gets an object whose response field holds the status object as a
     * string, with token and user id defaulting to empty strings.
     */
    fun handleResponse(authResult: AuthResult?, responseCallback: (JSONObject, String?, String?) -> Unit) {
        val responseObj = JSONObject()
        var token = ""
        var userId = ""
        try {
            val j = JSONObject()

            if (authResult == null) {
                j.put("statusCode", -1)
                j.put("responseType", "null")
                j.put("response", "{}")

                responseCallback(j, null, null)
                return
            }
            j.put("statusCode", authResult.statusCode)
            j.put("responseType", authResult.responseType)
            // Non-200 results keep the raw response, or {} when it is missing, and leave token and
            // userId empty.
            if (authResult.statusCode != 200) {
                val response = authResult.response
                if (response != null) {
                    j.put("response", response)
                } else {
                    j.put("response", "{}")
                }
            } else {
                // success response
                if (authResult.response != null && authResult.response.optJSONObject("data") != null) {
                    // With a data object, token and userId come from optString, so a missing key
                    // yields an empty string, and no response field is added.
                    val data = authResult.response.optJSONObject("data")!!
                    token = data.optString("token")
                    userId = data.optString("userId")
                } else {
                    val reqId = authResult.response?.optString("requestId")
                    // Without data, a non-blank requestId becomes the token: a response
                    // {requestId: r1} gives token r1.
                    if (reqId != null && reqId.isNotBlank() && authResult.response?.optString("requestId") != null) {
                        token = authResult.response.optString("requestId")
                    }
                    if (authResult.responseType != AuthSource.ONETAP) {
                        j.put("response", authResult.response.toString())
                    }
                }
            }
            responseObj.put("response", j.toString())
        } catch (exception: JSONException) {
        }
        // A JSONException is swallowed, and the callback still runs with whatever token and userId
        // were set.
        responseCallback(responseObj, token, userId)
    }

    /**
     * Copies into a LinkedHashMap, which keeps the source map's iteration order.
     */
    fun <V> Map<String, V>.toLinkedMap(): Map<String, V> = LinkedHashMap(this)
}
