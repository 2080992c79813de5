package com.prirador.autoread.model

/**
 * Channel from which the OTP was successfully read
 */
sealed class AutoReadChannel {

    /**
     * Both fields are nullable, so callers must handle a missing sender or subscription.
     */
    data class SmsInfo(
        /**
         * Phone number that originated the OTP message
         */
        val originAddress: String?,

        /**
         * Subscription ID of the sim over which the OTP was received
         */
        val subscriptionId: Int?
    ) : AutoReadChannel()

    /**
     * OTP read through WhatsApp Consumer
     */
    object WaConsumer : AutoReadChannel()

    /**
     * OTP read through WhatsApp Business
     */
    object WaBusiness : AutoReadChannel()
}
