/*
 * Layout resource ids of the one-tap sheet and its contact rows.
 */
package onetap.ids

import com.gf.aarohi.chat.R

object LayoutIds {
    val onetapSheet = R.layout.onetap_sheet
    val contactItem = R.layout.onetap_contact_item
}
