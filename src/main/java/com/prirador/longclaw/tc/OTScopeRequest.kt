package com.prirador.longclaw.tc

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A request for a list of scopes, made from an activity or a fragment.
 */
sealed class OTScopeRequest(val list: List<OTScope>) {
    /**
     * Request bound to a host activity; list goes unchanged to OTScopeRequest.
     */
    class ActivityRequest(
        val activity: FragmentActivity,
        list: List<OTScope>
    ) : OTScopeRequest(list = list)

    /**
     * Same request, bound to a fragment instead.
     */
    class FragmentRequest(
        val fragment: Fragment,
        list: List<OTScope>
    ) : OTScopeRequest(list = list)
}
