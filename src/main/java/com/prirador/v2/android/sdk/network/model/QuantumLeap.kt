/*
 * Immutable data holder tying an asId to its channel, token, state, status, polling flag and timer
 * settings.
 */
package com.prirador.v2.android.sdk.network.model

/**
 * Every property except ipHint must be passed when constructing.
 */
data class QuantumLeap(
    val asId: String,
    val channel: String,
    val channelAuthToken: String,
    val channels: List<String>,
    val intent: String?,
    val pollingRequired: Boolean,
    val state: String,
    val status: String,
    val timerSettings: TimerSettings,
    val uid: String?,
    val communicationMode: String?,
    val otpLength: Int?,
    val ipHint: String? = null
)
