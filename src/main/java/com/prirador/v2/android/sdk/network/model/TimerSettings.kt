/*
 * Optional interval and timeout values, both nullable Longs.
 */
package com.prirador.v2.android.sdk.network.model

data class TimerSettings(
    val interval: Long?,
    val timeout: Long?
)
