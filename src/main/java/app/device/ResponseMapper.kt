package app.device

import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

object ResponseMapper {
    /**
     * A 2xx response gives its body; any other gives {statusCode, response: <error body as JSON>}.
     */
    fun <T> toApiResponse(response: Response<T>): ApiResponse<T> {
        if (response.isSuccessful) return ApiResponse.SuccessResponse(response.body())
        val errorText = response.errorBody()?.string().orEmpty()
        val errorBody = try {
            JSONObject(errorText)
        } catch (e: JSONException) {
            JSONObject().put("errorCode", response.code().toString()).put("errorMessage", errorText)
        }
        return ApiResponse.ErrorResponse(
            JSONObject().put("statusCode", response.code()).put("response", errorBody)
        )
    }

    /** The body of a 2xx response; any other status throws. */
    fun <T> parseBody(response: Response<T>): T? {
        if (!response.isSuccessful) throw HttpException(response)
        return response.body()
    }
}

fun <T> Response<T>.map(): ApiResponse<T> = ResponseMapper.toApiResponse(this)

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
