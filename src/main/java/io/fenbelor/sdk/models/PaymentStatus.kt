package io.fenbelor.sdk.models

import com.google.gson.annotations.SerializedName as c_2

/**
 * Payment lifecycle status.
 *
 * @property value  String form of the status.
 */
enum class PaymentStatus(val value: String) {

    /**
     * The annotation argument and value repeat each name; keep them equal when adding or renaming.
     */
    @c_2("PAYMENT_INITIATED")
    PAYMENT_INITIATED("PAYMENT_INITIATED"),

    @c_2("PAYMENT_COMPLETED")
    PAYMENT_COMPLETED("PAYMENT_COMPLETED"),

    @c_2("PAYMENT_FAILED")
    PAYMENT_FAILED("PAYMENT_FAILED"),

    @c_2("PAYMENT_CANCELLED")
    PAYMENT_CANCELLED("PAYMENT_CANCELLED")
}
