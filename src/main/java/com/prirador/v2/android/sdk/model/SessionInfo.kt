package com.prirador.v2.android.sdk.model

import com.prirador.v2.android.sdk.network.model.TimerSettings

/**
 * The ids of a started attempt. The channel auth token is sent as "token" and the asId as "asId",
 * so they are held as authId and token.
 */
class SessionInfo(
    channelAuthToken: String?,
    asId: String?,
    val uid: String?,
    val timerSettings: TimerSettings?
) {
    val authId: String? = channelAuthToken
    val token: String? = asId

    override fun toString() = "SessionInfo(authId=$authId, token=$token, uid=$uid, timerSettings=$timerSettings)"
}
