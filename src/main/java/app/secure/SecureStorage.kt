/*
 * Keeps string values in a private SharedPreferences file, encrypting them before writing and
 * decrypting them on reading, with the cipher supplied by subclasses. create picks the
 * Keystore-backed implementation and returns null when it cannot be built, so callers must handle
 * a missing store.
 */
package app.secure

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

internal abstract class SecureStorage(context: Context) {
    companion object {
        fun create(context: Context): SecureStorage? = try {
            KeystoreStorage(context)
        } catch (e: Exception) {
            null
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "prirador-loginpage-shared-pref", Context.MODE_PRIVATE
    )

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    abstract fun encrypt(value: String): String

    abstract fun decrypt(value: String): String

    fun remove(key: String) {
        prefs.edit {
            remove(key)
        }
    }

    fun get(key: String) : String {
        // A missing key or an empty stored value returns "" without decrypting; any other value
        // that fails to decrypt throws.
        val value = prefs.getString(key, "")
        if(value.isNullOrEmpty())
            return ""
        return decrypt(value)
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun put(key: String, value: String) {
        val encrypted = encrypt(value)
        // edit without commit=true applies asynchronously, so the write may not be on disk yet
        // when put returns.
        prefs.edit {
            putString(key, encrypted)
        }
    }
}
