package com.prirador.v2.android.sdk.model

/**
 * A provider event the caller reports through logProviderEvent.
 */
class SdkEvent(val name: String) {
    companion object {
        fun toEventName(event: SdkEvent): String = event.name
    }
}
