package com.prirador.v2.android.sdk.main

import android.content.Context
import com.prirador.v2.android.sdk.simbinding.SimBindingManager

/**
 * Initiates the SIM binding process.
 *
 * @param context The application context.
 */
internal suspend fun readSimBinding(context: Context) {
    // Makes the same bindSim call as startSimBinding, and nothing is returned.
    SimBindingManager.bindSim(context)
}
