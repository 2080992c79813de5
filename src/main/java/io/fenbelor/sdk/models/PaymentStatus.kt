package io.fenbelor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Payment lifecycle status.
 *
 * @property value  String form of the status.
 */
enum class PaymentStatus(val value: String) {

    /**
     * The annotation argument and value repeat each name; keep them equal when adding or renaming.
     */
    @SerializedName("PAYMENT_INITIATED")
    PAYMENT_INITIATED("PAYMENT_INITIATED"),

    @SerializedName("PAYMENT_COMPLETED")
    PAYMENT_COMPLETED("PAYMENT_COMPLETED"),

    @SerializedName("PAYMENT_FAILED")
    PAYMENT_FAILED("PAYMENT_FAILED"),

    @SerializedName("PAYMENT_CANCELLED")
    PAYMENT_CANCELLED("PAYMENT_CANCELLED")
}
