/*
 * Carries a payment ID and a user ID for removal, serialized under snake-case names; at least one
 * must be set.
 */
package io.fenbelor.sdk.models.request

import com.google.gson.annotations.SerializedName

data class RemovePaymentRequest(
    @SerializedName("payment_id") val paymentId: String? = null,
    @SerializedName("user_id") val userId: String? = null
) {
    init {
        // `require` throws IllegalArgumentException, so a request with neither ID can never be
        // built, while either ID alone is accepted.
        require(paymentId != null || userId != null) {
            "Either paymentId or userId must be provided"
        }
    }
}
