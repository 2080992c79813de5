package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName as c_2

/**
 * data is nullable, so callers must handle a response with only message and status.
 */
data class DeeplinkResponse(
    @c_2("msg")
    val message: String,
    @c_2("status")
    val status: Int,
    @c_2("data")
    val data: DeeplinkData?,
)
