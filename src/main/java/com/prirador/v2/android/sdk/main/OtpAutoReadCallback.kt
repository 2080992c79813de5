package com.prirador.v2.android.sdk.main

import com.prirador.autoread.model.OTPAutoReadData

/**
 * Forwards OTP auto-read results to [PriradorServiceImpl.handleAutoReadResult].
 *
 * @property receiver The [PriradorServiceImpl] instance that will handle the OTP result.
 */
internal class OtpAutoReadCallback(private val receiver: PriradorServiceImpl): (Result<Any?>) -> Unit {
    /**
     * Callback method invoked when the OTP auto-read process completes.
     *
     * Forwards the result to the [PriradorServiceImpl] for further processing.
     *
     * @param result The result of the OTP auto-read operation.
     */
    override fun invoke(result: Result<Any?>) {
        // Success and failure Results both pass through unchanged, and the receiver does the
        // unwrapping.
        receiver.handleAutoReadResult(result.map { it as OTPAutoReadData })
    }
}
