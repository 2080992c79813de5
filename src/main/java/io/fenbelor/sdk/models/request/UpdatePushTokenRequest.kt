package io.fenbelor.sdk.models.request

/**
 * Data class representing a request to update a push token.
 *
 * @property token The project token
 * @property push_token The push token to be updated
 * @property platform The platform of the device
 * @property install_instance_id The installation instance ID of the device
 */
data class UpdatePushTokenRequest(
    val token: String,
    val push_token: String,
    val platform: String,
    val install_instance_id: String
)
