package io.fenbelor.sdk.models.request

/**
 * Request model for removing payment records
 */
data class RemovePaymentApiRequest(
    val token: String,
    val platform: String,
    val payment_id: String,
    val user_id: String,
    val install_instance_id: String
)
