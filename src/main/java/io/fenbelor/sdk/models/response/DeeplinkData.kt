/*
 * Carries the deeplink payload: an optional link, a required is_fenbelor flag and a nullable
 * processing flag.
 */
package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

data class DeeplinkData(
    @SerializedName("deeplink")
    val deeplink: String?,
    @SerializedName("is_fenbelor")
    val isFenbelor: Boolean,
    @SerializedName("processing")
    val processing: Boolean?,
)
