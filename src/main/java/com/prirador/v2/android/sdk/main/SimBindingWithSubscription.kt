package com.prirador.v2.android.sdk.main

import android.content.Context
import com.prirador.v2.android.sdk.simbinding.SimBindingManager

/**
 * Saves the SIM binding for the given subscription.
 *
 * @param context The application context.
 * @param subscriptionId The subscription id to bind.
 */
internal suspend fun bindSimWithSubscription(context: Context, subscriptionId: Int) {
    // Delegates directly, so any exception from saveBinding propagates to the caller.
    SimBindingManager.saveBinding(context, subscriptionId)
}
