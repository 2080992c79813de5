/*
 * Converts exceptions thrown by network calls into error values, so callers get a result instead
 * of a crash. callSafely wraps the failure in Result.failure, while callForResult serialises it to
 * JSON and returns ApiResponse.ErrorResponse. Both log the exception first, then map each
 * exception type to a numeric code and a JSON detail object in the same way.
 */
package app.secure

import app.device.ApiError
import app.device.ApiResponse
import app.device.Logger
import retrofit2.HttpException
import network.NetworkException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

internal abstract class ResultWrapper {
    /**
     * Successful results pass through untouched; only thrown Exceptions are converted, so Errors
     * still propagate.
     */
    suspend fun <T> callSafely(call: suspend () -> Result<T>): Result<T> {
        return try {
            call.invoke()
        } catch (e: Exception) {
            // Cancellation must be rethrown so that coroutine cancellation keeps propagating
            // instead of being reported as a failed request.
            if (e is CancellationException) throw e;

            // 500 is the fallback code for any exception not matched below.
            var errorCode = 500
            var errorMessage = e.message
            val errorJson = JSONObject()


            Logger.logError(e)

            // Branch order matters: UnknownHostException and SocketTimeoutException are
            // IOException subclasses, so they must be tested before the generic IOException case,
            // or they would get 9104.
            when(e) {
                is NetworkException -> {
                    errorCode = 9110
                    errorMessage = e.message
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                is HttpException -> {
                    // HTTP failures keep the server's status; for example, a 404 response yields
                    // errorCode 404 and JSON errorCode "404".
                    errorCode = e.code()
                    errorJson.put("errorCode", e.code().toString())
                    errorJson.put("errorMessage", e.message())
                }
                is UnknownHostException -> {
                    errorCode = 9103
                    errorMessage = e.message
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                is SocketTimeoutException -> {
                    errorCode = 9100
                    // A timeout replaces the exception text with a fixed message, in the JSON
                    // only.
                    errorMessage = "Request timeout"
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                is IOException -> {
                    errorCode = 9104
                    errorMessage = e.message
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                else -> {
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
            }
            // The error's own message is always the exception message, independent of the JSON details
            val apiError = ApiError(e.message ?: "An error occurred", errorCode, errorJson)
            Result.failure(apiError)
        }
    }

    /**
     * Same mapping as callSafely, but the error is returned as an ApiResponse, so callers such as
     * EventTracker need no Result handling.
     */
    suspend fun <T> callForResult(call: suspend () -> ApiResponse<T>): ApiResponse<T> {
        return try {
            call.invoke()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            var errorCode = 500
            var errorMessage = e.message
            val errorJson = JSONObject()

            Logger.logError(e)

            when(e) {
                is NetworkException -> {
                    errorCode = 9110
                    errorMessage = e.message
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                is HttpException -> {
                    errorCode = e.code()
                    errorJson.put("errorCode", e.code().toString())
                    errorJson.put("errorMessage", e.message())
                }
                is UnknownHostException -> {
                    errorCode = 9103
                    errorMessage = e.message
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                is SocketTimeoutException -> {
                    errorCode = 9100
                    errorMessage = "Request timeout"
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                is IOException -> {
                    errorCode = 9104
                    errorMessage = e.message
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
                else -> {
                    errorJson.put("errorCode", errorCode.toString())
                    errorJson.put("errorMessage", errorMessage)
                }
            }
            // With a null exception message, the error text falls back to "An error occurred",
            // while the JSON then has no errorMessage key, since put with null removes the
            // mapping.
            val apiError = ApiError(e.message ?: "An error occurred", errorCode, errorJson)
            val errorResponse = apiError.toJson()
            // The serialised error is logged at debug level before being returned.
            errorResponse.toString().also { Logger.logDebug(it) }
            return ApiResponse.ErrorResponse(errorResponse)
        }
    }
}
