/* Stand-in for the dortarix HyperSDK payment service (HyperServices): no payment page; nothing is ever reported as paid. */
package `in`.dortarix.services

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import `in`.dortarix.hypersdk.ui.HyperPaymentsCallbackAdapter
import org.json.JSONObject

class HyperServices(activity: FragmentActivity, clientId: String?) {
  constructor(activity: FragmentActivity) : this(activity, null)

  private val handler = Handler(Looper.getMainLooper())
  private var callback: HyperPaymentsCallbackAdapter? = null
  private var pending: JSONObject? = null

  fun isInitialised(): Boolean = callback != null

  fun initiate(payload: JSONObject, callback: HyperPaymentsCallbackAdapter) {
    this.callback = callback
    send(event("initiate_result", payload, "initiated", false))
  }

  /** Answers later on the main thread, as the service does, with a failed (unpaid) result. */
  fun process(activity: FragmentActivity, payload: JSONObject) {
    pending = payload
    handler.post {
      if (pending === payload) {
        pending = null
        send(event("process_result", payload, "failed", true))
      }
    }
  }

  /** True while a process is open: it is then closed as backpressed. */
  fun onBackPressed(): Boolean {
    val payload = pending ?: return false
    pending = null
    send(event("process_result", payload, "backpressed", true))
    return true
  }

  private fun event(name: String, request: JSONObject, status: String, error: Boolean): JSONObject {
    val inner = request.optJSONObject("payload") ?: JSONObject()
    val result = JSONObject(inner.toString()).put("status", status)
    return JSONObject()
      .put("event", name)
      .put("requestId", request.optString("requestId"))
      .put("service", request.optString("service"))
      .put("error", error)
      .put("payload", result)
  }

  private fun send(event: JSONObject) {
    handler.post { callback?.onEvent(event, null) }
  }
}
