package io.fenbelor.sdk.models.response

import com.google.gson.annotations.SerializedName as c_2

/**
 * Location the server derived from the caller's IP address.
 */
data class IPLocationData(
    @c_2("ip")
    val ip: String? = null,
    @c_2("country")
    val country: String? = null,
    @c_2("city")
    val city: String? = null,
)
