package io.fenbelor.sdk.models.request

/**
 * Request model for handling deeplinks
 */
data class HandleDeeplinkRequest(
    val token: String,
    val platform: String,
    val install_instance_id: String,
    val deeplink_url: String,
    val device_data: Map<String, Any?>,
    val meta_install_referrer: Map<String, Any?>? = null,
    val timestamp: Long = System.currentTimeMillis()
)
