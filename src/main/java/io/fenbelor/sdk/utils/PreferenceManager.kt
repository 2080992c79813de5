package io.fenbelor.sdk.utils

import android.content.Context

/**
 * Plain SharedPreferences store of the SDK (the file SecurePreferenceManager also uses).
 */
class PreferenceManager(context: Context) {
    private val prefs = context.getSharedPreferences("io.fenbelor.sdk_prefs", Context.MODE_PRIVATE)

    /** An absent value reads as "". */
    fun getString(key: String): String = prefs.getString(key, null) ?: ""

    /** Writes with commit(), so the result tells whether the value reached disk. */
    fun saveStringSynchronously(key: String, value: String): Boolean =
        prefs.edit().putString(key, value).commit()
}
