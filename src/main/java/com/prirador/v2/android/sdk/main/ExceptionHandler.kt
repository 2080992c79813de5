/*
 * Logs every exception that reaches this coroutine handler through Logger, and does nothing more,
 * when it is installed in a coroutine context under the given key.
 */
package com.prirador.v2.android.sdk.main

import app.device.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class ExceptionHandler(
	key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
	override fun handleException(
		context: CoroutineContext,
		exception: Throwable
	) {
		Logger.logError(exception)
	}
}
