@file:JvmName("MerchantConfigResponseKt")

package com.prirador.v2.android.sdk.network.model

import onetap.model.ContactItem
import onetap.model.ContactType

/**
 * Converts a DeviceBindIdentity into a ContactItem, using an empty nick name when no carrier is set.
 */
fun DeviceBindIdentity.toVerifiedContact(): ContactItem {
    // The identity's value becomes the contact text, and dbiId is carried over unchanged.
    return ContactItem(
        contact = this.value,
        nickName = this.carrier ?: "",
        type = ContactType.fromType(this.type),
        dbiId = this.dbiId
    )
}
