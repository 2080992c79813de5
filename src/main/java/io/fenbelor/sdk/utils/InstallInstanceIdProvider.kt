/*
 * Returns a stable per-install identifier: it reads the stored value and, when that is blank,
 * generates a random UUID, persists it synchronously, and returns it. The suspend entry point runs
 * on the IO dispatcher and passes preference access to the internal overload, which takes read,
 * persist and generate as functions.
 */
package io.fenbelor.sdk.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

object InstallInstanceIdProvider {
    internal const val STORAGE_KEY = "install_instance_id"
    private val lock = Any()

    suspend fun getOrCreate(context: Context): String =
        withContext(Dispatchers.IO) {
            val preferenceManager = PreferenceManager(context.applicationContext)
            getOrCreate(
                read = { preferenceManager.getString(STORAGE_KEY) },
                persist = { preferenceManager.saveStringSynchronously(STORAGE_KEY, it) },
            )
        }

    internal fun getOrCreate(
        read: () -> String,
        persist: (String) -> Boolean,
        generate: () -> String = { UUID.randomUUID().toString() },
    ): String {
        // Holding the shared lock across read, generate and persist keeps two concurrent first
        // calls from each storing a different id.
        synchronized(lock) {
            val stored = read()
            if (!stored.isBlank()) {
                return stored
            }

            val generated = generate()
            if (generated.isBlank()) {
                throw IllegalStateException("Generated install_instance_id must not be blank")
            }

            // Throwing here means an id that was not saved is never returned.
            if (!persist(generated)) {
                throw IllegalStateException("Failed to persist install_instance_id")
            }

            return generated
        }
    }
}
