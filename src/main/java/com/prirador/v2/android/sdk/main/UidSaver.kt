/*
 * Stores each emitted uid string in SDK storage under a fixed key. It skips empty strings and does
 * nothing when there is no storage.
 */
package com.prirador.v2.android.sdk.main

import kotlinx.coroutines.flow.FlowCollector

internal object UidSaver : FlowCollector<String> {
	fun saveUid(uid: String) {
		if (uid.isNotEmpty()) {
			PriradorSdkManager.getStorage()?.putString("prirador_longclaw_uid", uid)
		}
	}

	override suspend fun emit(value: String) {
		saveUid(value)
	}
}
