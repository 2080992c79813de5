package io.fenbelor.sdk.models

/**
 * Third-party integration identifiers.
 */
data class IntegrationData(
    /** CleverTap ID. */
    var clevertapId: String? = null
) {
    /** Returns true when no integration field has been set. */
    val isEmpty: Boolean get() = clevertapId == null

    /**
     * Null fields are left out, so an unset ID yields an empty map.
     */
    fun toMap(): Map<String, Any> = mutableMapOf<String, Any>().apply {
        clevertapId?.let { put("clevertap_id", it) }
    }
}
