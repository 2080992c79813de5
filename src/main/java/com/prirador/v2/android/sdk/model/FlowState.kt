package com.prirador.v2.android.sdk.model

/**
 * Whether a request runs device fingerprinting, and whether OneTap waits for it (SYNC).
 */
enum class FlowState {
    NONE,
    SYNC,
    ASYNC
}
