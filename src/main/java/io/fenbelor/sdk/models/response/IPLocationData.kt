package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName

/**
 * Location the server derived from the caller's IP address.
 */
data class IPLocationData(
    @SerializedName("ip")
    val ip: String? = null,
    @SerializedName("country")
    val country: String? = null,
    @SerializedName("city")
    val city: String? = null,
)
