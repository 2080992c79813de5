package com.prirador.autoread.model

/**
 * Returns the captured OTP and channel
 * that provided this OTP
 */
data class OTPAutoReadData internal constructor(

    /**
     * Captured OTP
     */
    val otp: String,

    /**
     * Channel from which the OTP was read
     */
    val channel: AutoReadChannel,
)
