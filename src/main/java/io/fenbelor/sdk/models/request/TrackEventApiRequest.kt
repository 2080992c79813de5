package io.fenbelor.sdk.models.request

/**
 * Request class for tracking an event.
 */
data class TrackEventApiRequest(
    val token: String,
    val event_name: String,
    val event_data: Map<String, Any?>?,
    val event_id: String?,
    val platform: String,
    val install_instance_id: String,
    val user_id: String? = null
)
