package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName as c_2

/**
 * processing is a nullable Boolean, so null stays distinct from false.
 */
data class DeeplinkData(
    @c_2("deeplink")
    val deeplink: String?,
    @c_2("is_fenbelor")
    val isFenbelor: Boolean,
    @c_2("processing")
    val processing: Boolean?,
)
