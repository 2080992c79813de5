/*
 * String resource id of the one-tap sheet's default second title.
 */
package onetap.ids

import com.gf.aarohi.chat.R

object StringIds {
    val defaultSecondTitle = R.string.defaultSecondTitle
}
