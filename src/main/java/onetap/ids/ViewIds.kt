/*
 * View ids in the one-tap layouts; ContactAdapter's ViewHolder looks up the last three in each
 * row.
 */
package onetap.ids

import com.gf.aarohi.chat.R

object ViewIds {
    val recyclerView = R.id.recyclerView
    val useDifferentTv = R.id.useDifferentTv
    val titleTv = R.id.titleTv
    val termsLayout = R.id.termsLayout
    val termsDivider = R.id.termsDivider
    val consentTv = R.id.consentTv
    val contactTv = R.id.contactTv
    val nickNameTv = R.id.nickNameTv
    val selectRb = R.id.selectRb
}
