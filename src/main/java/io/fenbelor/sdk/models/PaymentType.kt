package io.fenbelor.sdk.models

import com.google.gson.annotations.SerializedName as c_2

/**
 * Payment classification.
 *
 * @property value  String form of the type.
 */
enum class PaymentType(val value: String) {
    @c_2("DEFAULT")
    DEFAULT("DEFAULT")
}
