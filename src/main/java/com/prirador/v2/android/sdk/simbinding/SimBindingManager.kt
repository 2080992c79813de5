/*
 * Stores or clears a SIM binding record in secure storage. Storage is created once, from the first
 * context passed in. Each public method fetches it through ensureSecureStorage and returns quietly
 * when creation gave null. saveBinding writes the Android ID, the subscription id and its slot
 * index only when phone state permission is granted and the slot resolves. Every other path,
 * including exceptions, removes the stored record. bindSim only removes it.
 */
package com.prirador.v2.android.sdk.simbinding

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import app.device.SdkSerializer
import app.device.Logger
import app.secure.SecureStorage
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import binding.BindingInfo

object SimBindingManager {
    private val mutex = Mutex()
    private var secureStorage: SecureStorage? = null

    /**
     * Volatile, so the fast-path check outside the mutex sees a value set by another coroutine.
     */
    @Volatile
    private var initialized = false

    /**
     * The flag is set even when creation returns null. After that, calls return null without
     * retrying, whatever context they pass.
     */
    private suspend fun ensureSecureStorage(context: Context): SecureStorage? {
        if (initialized) return secureStorage

        return mutex.withLock {
            if (!initialized) {
                secureStorage = SecureStorage.create(context)
                initialized = true
            }
            secureStorage
        }
    }

    suspend fun bindSim(context: Context) {
        val storage = ensureSecureStorage(context) ?: return

        // ensure any existing binding is removed
        storage.remove("prirador_sim_binding")
    }

    private fun hasPhoneStatePermission(context: Context): Boolean {
        return context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns -1 when the subscription is not active or the lookup throws. saveBinding treats -1
     * as nothing to bind.
     */
    private fun getSimSlotIndex(context: Context, subscriptionId: Int): Int {
        return try {
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            subscriptionManager.getActiveSubscriptionInfo(subscriptionId)?.simSlotIndex ?: -1
        } catch (e: Exception) {
            Logger.logError(e)
            -1
        }
    }

    suspend fun saveBinding(context: Context, subscriptionId: Int) {
        val storage = ensureSecureStorage(context) ?: return
        try {
            // Without the permission, a binding stored earlier is removed.
            if (!hasPhoneStatePermission(context)) {
                // ensure any existing binding is removed
                storage.remove("prirador_sim_binding")
                return
            }

            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val simSlotIndex = getSimSlotIndex(context, subscriptionId)

            if (simSlotIndex == -1) {
                storage.remove("prirador_sim_binding")
                return
            }

            // The subscription id is stored as simSubId, and the slot index it resolves to is
            // stored as simSlotId. A null androidId throws here and ends in the catch below.
            val binding = BindingInfo(
                androidId = androidId!!,
                simSlotId = simSlotIndex,
                simSubId = subscriptionId
            )

            val type = object : TypeToken<BindingInfo>() {}.type
            val jsonString = SdkSerializer.getGson().toJson(binding, type)
            storage.put("prirador_sim_binding", jsonString)
        } catch (e: Exception) {
            Logger.logError(e)
            storage.remove("prirador_sim_binding")
        }
    }
}
