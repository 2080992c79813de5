package com.prirador.v2.android.sdk.model

import com.prirador.v2.android.sdk.main.PriradorServiceImpl

/**
 * A unit of work run against the service.
 */
internal fun interface SdkRequest {
    suspend fun process(impl: PriradorServiceImpl, callback: (AuthResult) -> Unit)
}
