/*
 * Reads the advertising ID through AdvertisingIdClient and returns a one-entry map, either "gaid"
 * with the ID or "gaidError" with a reason, reporting limited ad tracking and lookup exceptions to
 * EventTracker first. fetchGaid wraps the work in runCatching, so a caller gets a fallback map
 * instead of any throwable.
 */
package app.device

import android.content.Context
import app.secure.EventTracker
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject

class GaidFetcher(private val context: Context) {
    private fun getGaidPayload(): Map<String, String> {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            return if (adInfo.isLimitAdTrackingEnabled){
                EventTracker.trackEvent(
                    "native_gaid_limited_tracking",
                    JSONObject(),
                    null,
                    null
                )
                mapOf("gaidError" to "gaid limited ad tracking enabled")
            } else {
                // A null id throws here and is caught below, giving a gaidError entry with the
                // exception's message.
                mapOf("gaid" to adInfo.id!!)
            }
        } catch (exception: Exception) {
            EventTracker.trackEvent("native_gaid_fetch_exception", JSONObject(mapOf("gaidError" to (exception.message ?: "failed to parse gaid exception") )), null, null)
            return mapOf("gaidError" to (exception.message ?: "failed to parse gaid exception"))
        }
    }

    suspend fun fetchGaid(): Map<String, String> =
        runCatching { getGaidPayload() }.getOrDefault(mapOf("gaidError" to "failed to fetch gaid"))
}
