package com.prirador.v2.android.sdk.main

import android.content.Context
import com.prirador.v2.android.sdk.simbinding.SimBindingManager

/**
 * Initiates the SIM binding process.
 *
 * @param context The application context.
 */
internal suspend fun startSimBinding(context: Context) {
    // Suspends until bindSim returns, and exceptions propagate.
    SimBindingManager.bindSim(context)
}
