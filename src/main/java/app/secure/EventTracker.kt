/*
 * Sends analytics events to the events API without blocking the caller. Each call launches a
 * coroutine on PriradorServiceImpl.scope and runs the request inside callForResult, inherited from
 * ResultWrapper. Failures other than cancellation therefore become a logged error response instead
 * of propagating, and the response is discarded.
 */
package app.secure

import app.device.SdkSerializer
import app.device.map
import com.prirador.v2.android.sdk.main.PriradorServiceImpl
import kotlinx.coroutines.launch
import network.EventsClient
import org.json.JSONObject

internal object EventTracker : ResultWrapper() {
    private val client = EventsClient()

    fun trackEvent(eventName: String, eventParams: JSONObject, token: String?, musid: String?) {
        // Fire-and-forget: the Job is not kept, so callers cannot await or cancel a single event.
        PriradorServiceImpl.scope.launch {
            callForResult {
                val map = SdkSerializer.buildEventParams(eventName, eventParams)
                // An explicit token wins over one carried in the event params
                if (token?.isNotBlank() == true) {
                    map["token"] = token
                } else if (eventParams.optString("token")?.isNotBlank() == true) {
                    map["token"] = eventParams.optString("token")
                }
                if (musid?.isNotBlank() == true) {
                    map["musid"] = musid
                }
                return@callForResult client.eventsApi.pushEvent(queryMap = SdkSerializer.run { map.toLinkedMap() }).map()
            }
        }
    }
    fun trackQuery(queryMap: Map<String, String>) {
        PriradorServiceImpl.scope.launch {
            callForResult {
                return@callForResult client.eventsApi.pushEvent(queryMap = queryMap).map()
            }
        }
       }

}
