package io.fenbelor.sdk.models.request

/**
 * Request class for the trigger API call.
 */
data class TriggerRequest(
    val token: String,
    val user_data: Map<String, Any?>,
    val platform: String,
    val data: Map<String, Any?>,
    val install_instance_id: String,
    val event: String? = null,
    val link: String? = null,
    val value: String? = null,
    val source: String? = null
)
