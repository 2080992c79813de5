/*
 * Forwards each non-null AuthResult that a flow emits to PriradorServiceImpl.invokeResponse, and
 * ignores null emissions.
 */
package com.prirador.v2.android.sdk.main

import kotlinx.coroutines.flow.FlowCollector
import com.prirador.v2.android.sdk.model.AuthResult

internal class ResultCollector(
	private val impl: PriradorServiceImpl
) : FlowCollector<AuthResult?> {
	override suspend fun emit(value: AuthResult?) {
		handleState(value)
	}
	private suspend fun handleState(value: AuthResult?) {
		value?.let {
			impl.invokeResponse(it)
		}
	}
}
