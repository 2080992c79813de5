package com.prirador.v2.android.sdk.main

import com.prirador.autoread.model.OTPAutoReadData

/**
 * Forwards OTP auto-read results to [PriradorServiceImpl.handleAutoReadResult].
 *
 * @property receiver The [PriradorServiceImpl] instance that will receive the OTP result.
 */
internal class OtpAutoReadListener(private val receiver: PriradorServiceImpl): (Result<Any?>) -> Unit {
    /**
     * Forwards the result to the [receiver].
     *
     * @param result The result of the OTP auto-read operation.
     */
    override fun invoke(result: Result<Any?>) {
        // No thread switch happens here, so the receiver runs on the caller's thread.
        receiver.handleAutoReadResult(result.map { it as OTPAutoReadData })
    }
}
