/*
 * Wraps a deeplink result with the server's msg text, integer status and an optional DeeplinkData
 * body.
 */
package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

data class DeeplinkResponse(
    @SerializedName("msg")
    val message: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val data: DeeplinkData?,
)
