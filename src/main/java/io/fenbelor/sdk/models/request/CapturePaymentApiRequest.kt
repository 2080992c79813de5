package io.fenbelor.sdk.models.request

/**
 * Every field except event_data is required; no defaults apply.
 */
data class CapturePaymentApiRequest(
    val token: String,
    val platform: String,
    val payment_id: String,
    val user_id: String,
    val amount: Double,
    val type: String,
    val status: String,
    val install_instance_id: String,
    /** Null when no event data was supplied. */
    val event_data: Map<String, Any>? = null
)
