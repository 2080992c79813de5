package com.prirador.v2.android.sdk.model

import onetap.model.ContactItem

/**
 * The contact picked in the one-tap sheet.
 */
data class SelectedContact(val contact: ContactItem, val useDifferent: Boolean) {
    fun requestParams() = RequestParams(contact.dbiId)

    class RequestParams(private val aaId: String?) {
        fun aaId(): String? = aaId
    }
}
