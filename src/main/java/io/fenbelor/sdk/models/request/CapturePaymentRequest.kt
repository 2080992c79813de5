package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

import io.fenbelor.sdk.models.PaymentStatus
import io.fenbelor.sdk.models.PaymentType

/**
 * Input describing a payment event.
 */
data class CapturePaymentRequest(
    /** Serialized under the key "payment_id". */
    @SerializedName("payment_id")
    val paymentId: String,
    /** Serialized under the key "user_id". */
    @SerializedName("user_id")
    val userId: String,
    /** Payment amount. */
    @SerializedName("amount")
    val amount: Double,
    /**
     * Classifies this payment.
     * Defaults to [PaymentType.DEFAULT].
     */
    @SerializedName("type")
    val type: PaymentType = PaymentType.DEFAULT,
    /** Lifecycle status (initiated / completed / failed / cancelled). Defaults to completed. */
    @SerializedName("status")
    val status: PaymentStatus = PaymentStatus.PAYMENT_COMPLETED,
    /**
     * Optional key-value data about the payment, serialized under "event_data".
     */
    @SerializedName("event_data")
    val eventData: Map<String, Any>? = null
) {
    /**
     * Construction, including copy(), throws IllegalArgumentException for an empty or
     * whitespace-only paymentId. userId is not checked, and amount accepts zero, negative or NaN
     * values.
     */
    init {
        require(paymentId.isNotBlank()) { "paymentId must not be blank" }
    }
}
