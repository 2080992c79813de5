package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName as c_2

data class RemovePaymentRequest(
    @c_2("payment_id") val paymentId: String? = null,
    @c_2("user_id") val userId: String? = null
) {
    init {
        // Both ids null throws IllegalArgumentException at construction; one suffices.
        require(paymentId != null || userId != null) {
            "Either paymentId or userId must be provided"
        }
    }
}
