/*
 * Keeps strings in a private SharedPreferences file; reads return the given default, null unless
 * passed, for absent keys, and writes and removals use apply().
 */
package app.device

import android.content.Context
import android.content.SharedPreferences

class PlainStorage(context: Context) {
    private val prefs = context.getSharedPreferences("prirador_longclaw_plain_storage", Context.MODE_PRIVATE)

    fun getString(key: String, default: String? = null): String? = prefs.getString(key, default)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
