package io.fenbelor.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Payment classification.
 *
 * @property value  String form of the type.
 */
enum class PaymentType(val value: String) {
    @SerializedName("DEFAULT")
    DEFAULT("DEFAULT")
}
