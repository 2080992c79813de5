/*
 * Pairs the required QuantumLeap payload with an optional OneTap payload from an intent call.
 */
package com.prirador.v2.android.sdk.network.model

data class IntentResponse(
    val quantumLeap: QuantumLeap,
    val oneTap: OneTap?
)
