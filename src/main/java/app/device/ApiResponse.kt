package app.device

import org.json.JSONObject

/**
 * The outcome of a server call: the parsed body as data, or the error as
 * {statusCode, response} (or {cause, brief} for the silent-auth fetch).
 */
sealed class ApiResponse<out T>(val data: T? = null, val error: JSONObject? = null) {
    class SuccessResponse<T>(data: T?) : ApiResponse<T>(data = data)

    class ErrorResponse(error: JSONObject?) : ApiResponse<Nothing>(error = error)
}
