package network

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import app.device.Logger
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Response

/*
* If a request with endpoint A is supposed to be made but there is already a request to same endpoint in flight.
*  1. We cancel the request in flight, and then make the second request.
*  2. In case a cancelled request returns before cancel, we throw an exception
* */


internal class InFlightRequestInterceptor : Interceptor {

    private val inFlightCalls = ConcurrentHashMap<String, Call>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val endpoint = request.url.toString()

        cancelInFlight(endpoint)

        val call = chain.call()
        inFlightCalls[endpoint] = call

        try {
            val response = chain.proceed(request)
            if (inFlightCalls[endpoint] != call) {
                // This request was canceled by a newer one
                response.close()
                throw NetworkException()
            }
            return response

        } catch (e: IOException) {
            if (call.isCanceled()) throw NetworkException()
            throw e

        } finally {
            inFlightCalls.remove(endpoint, call)
        }
    }

    private fun cancelInFlight(endpoint: String) {
        inFlightCalls[endpoint]?.let {
            it.cancel()
            Logger.logDebug("Cancelling request for endpoint: $endpoint")
            inFlightCalls.remove(endpoint, it)
        }
    }
}
