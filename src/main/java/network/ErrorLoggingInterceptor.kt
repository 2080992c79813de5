/*
 * Times each call through the rest of the chain and reports it to EventTracker. A 2xx response
 * produces a success event, any other code produces an error event that includes the response
 * body, and an exception produces an error event with its message before being rethrown. The start
 * and end times come from the wall clock in milliseconds.
 */
package network

import app.secure.EventTracker
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

class ErrorLoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            // Latency includes the inner interceptors as well as the network; a start at 1000 ms
            // and a response at 1250 ms gives 250.
            val startTime = System.currentTimeMillis()
            val originalResponse = chain.proceed(chain.request())
            val latency = System.currentTimeMillis() - startTime
            return logResponse(chain.request(), originalResponse, latency)
        } catch (e: Exception) {
            logError(chain.request(), e)
            throw e
        }
    }

    private fun logError(request: Request, e: Exception) {
        val bundle = JSONObject().apply {
            put("which_api", request.url.encodedPath)
            put("method", request.method)
            put("api_exception", e.message ?: "no message in api exception")
            put("token", SdkManager.getAuthId())
        }
        EventTracker.trackEvent(
            "native_api_response_error",
            bundle,
            null,
            null,
        )
    }

    private fun logResponse(request: Request, response: Response, latency: Long): Response {
        // The match is a substring test on the encoded path, so a path carrying the state suffix,
        // such as /v3/lp/user/transaction/status/abc, still counts as a status call.
        val isStatusCall = TransactionApi.statusPaths.any { request.url.encodedPath.contains(it) }
        if (isStatusCall && response.isSuccessful) return response // successful status polls are not reported

        val requestId = response.header("x-request-id")
        var newResponse = response
        val bundle = JSONObject().apply {
            val statusCode = response.code

            put("which_api", request.url.encodedPath)
            put("method", request.method)
            put("status_code", statusCode)

            if (requestId != null) put("x-request-id", requestId)
            put("token", SdkManager.getAuthId())
            put("latency", latency)

            var eventName = "native_api_response_success"
            if (statusCode !in 200..299) {
                eventName = "native_api_response_error"
                // This return leaves logResponse itself, so a non-2xx response without a body is
                // handed back with no event tracked.
                val originalBody = response.body ?: return response
                val bodyBytes = originalBody.string()
                // the body can only be read once, so the response gets a fresh copy
                val newBody = bodyBytes.toResponseBody(originalBody.contentType())
                newResponse = response.newBuilder().body(newBody).build()
                put("api_response", bodyBytes)
            }
            // requestId is null whenever the response has no x-request-id header.
            EventTracker.trackEvent(eventName, this, requestId, null)
        }
        return newResponse
    }
}
