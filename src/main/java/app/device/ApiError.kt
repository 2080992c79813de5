package app.device

import org.json.JSONObject

/**
 * A failed call with its status code and the server's error body.
 */
class ApiError(
    message: String,
    val errorCode: Int,
    val errorData: JSONObject?
) : Exception(message) {
    /** The same shape ResponseMapper gives an HTTP error: {statusCode, response}. */
    fun toJson(): JSONObject = JSONObject()
        .put("statusCode", errorCode)
        .put("response", errorData)
}
