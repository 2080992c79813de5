/* Stand-in for the dortarix HyperSDK's HyperPaymentsCallbackAdapter: receives the payment service's events. */
package `in`.dortarix.hypersdk.ui

import `in`.dortarix.hypersdk.data.DortarixResponseHandler
import org.json.JSONObject

abstract class HyperPaymentsCallbackAdapter {
  abstract fun onEvent(data: JSONObject, handler: DortarixResponseHandler?)
}
