/*
 * Carries a token, a map of user data, the platform and an install instance ID together.
 */
package io.fenbelor.sdk.models.request

data class SetUserDataRequest(
    val token: String,
    val user_data: Map<String, Any?>,
    val platform: String,
    val install_instance_id: String,
)
