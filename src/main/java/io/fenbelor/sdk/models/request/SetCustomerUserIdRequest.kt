package io.fenbelor.sdk.models.request

/**
 * Customer user ID setting request model
 */
data class SetCustomerUserIdRequest(
    val token: String,
    val user_id: String,
    val platform: String,
    val install_instance_id: String
)
