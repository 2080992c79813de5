/*
 * Wraps SIM binding through SimBindingManager in a suspend operator, so callers invoke it with a
 * coroutine scope.
 */
package com.prirador.v2.android.sdk.main

import android.content.Context
import com.prirador.v2.android.sdk.simbinding.SimBindingManager
import kotlinx.coroutines.CoroutineScope

internal class SimBinder(
	private val context: Context
) {
	suspend operator fun invoke(scope: CoroutineScope) {
		SimBindingManager.bindSim(context)
	}
}
