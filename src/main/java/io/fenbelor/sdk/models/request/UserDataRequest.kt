package io.fenbelor.sdk.models.request

/**
 * User details; only id is required.
 */
data class UserDataRequest(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val mixpanelDistinctId: String? = null,
    val amplitudeDeviceId: String? = null,
    val posthogDistinctId: String? = null,
    val brazeDeviceId: String? = null,
    val netcoreDeviceGuid: String? = null,
    val gaAppInstanceId: String? = null,
    val gaSessionId: String? = null,
    val userCreatedAt: String? = null,
    val isFirstTimeUser: Boolean? = null,
)
