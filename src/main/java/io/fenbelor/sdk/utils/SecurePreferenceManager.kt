package io.fenbelor.sdk.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts SharedPreferences values using AES-256/GCM
 * backed by Android Keystore.
 *
 * Key hardening:
 * - StrongBox attempted on API 28+ when hardware feature is present;
 *   silently falls back to TEE-backed key otherwise.
 * - GCM authentication failures (AEADBadTagException) are caught explicitly
 *   so the corrupted ciphertext is discarded rather than crashing.
 * - Values that cannot be encrypted are kept in an in-memory cache
 *   instead of being persisted in plaintext.
 */
class SecurePreferenceManager(private val context: Context) {

    companion object {
        private const val TAG = "LR-SecurePrefs"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "fenbelor_master_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Must match the IV size the Keystore GCM cipher generates; decrypt splits the blob at
         * this offset.
         */
        private const val IV_LENGTH = 12
        private const val GCM_TAG_BITS = 128

        /**
         * In-memory plaintext cache, shared across any number of
         * instances. Holds values that could not be encrypted and
         * therefore were not persisted.
         */
        private val inMemoryCache = ConcurrentHashMap<String, String>()
    }

    /**
     * The preferences file is opened on first use, not at construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(
            "io.fenbelor.sdk_prefs",
            Context.MODE_PRIVATE
        )
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Reads a string, preferring the encrypted copy under [newKey].
     * If only the plaintext copy under [legacyKey] exists, it is
     * migrated to encrypted storage and erased.
     */
    fun getString(legacyKey: String, newKey: String, default: String = ""): String {
        // Checked first, so a value kept only after failed encryption wins over anything
        // persisted. The cache lives in the companion, so all instances see it.
        inMemoryCache[newKey]?.let { return it }

        val encrypted = prefs.getString(newKey, null)
        if (encrypted != null) {
            val plaintext = decrypt(encrypted)
            if (plaintext != null) return plaintext
            // An undecryptable blob is dropped so it is not retried on every read. This covers a
            // bad tag, an invalidated key and bad Base64. Reading then falls through to the legacy
            // copy.
            prefs.edit().remove(newKey).apply()
        }

        val legacyValue = prefs.getString(legacyKey, null) ?: return default
        val migrated = encrypt(legacyValue)
        if (migrated == null) {
            inMemoryCache[newKey] = legacyValue
            // The plaintext copy is erased even though nothing encrypted replaces it. The value
            // then survives only for the life of the process.
            prefs.edit().remove(legacyKey).apply()
            return legacyValue
        }

        // A single editor writes the encrypted copy and removes the legacy one together. commit
        // writes synchronously before returning.
        prefs.edit()
            .putString(newKey, migrated)
            .remove(legacyKey)
            .commit()
        return legacyValue
    }

    /**
     * Stores a string under the encrypted key and erases any
     * plaintext copy. If encryption fails, the value is only kept
     * in memory and both persisted variants are removed.
     */
    fun saveString(legacyKey: String, newKey: String, value: String) {
        val encrypted = encrypt(value)
        if (encrypted == null) {
            inMemoryCache[newKey] = value
            prefs.edit().remove(legacyKey).remove(newKey).apply()
            return
        }

        // A value kept in memory by an earlier failed save would otherwise hide the one saved here.
        inMemoryCache.remove(newKey)
        prefs.edit()
            .putString(newKey, encrypted)
            .remove(legacyKey)
            .commit()
    }

    /**
     * Deletes both the encrypted and plaintext variants.
     */
    fun remove(legacyKey: String, newKey: String) {
        // The cache entry is cleared too; otherwise a later getString would still return the
        // removed value.
        inMemoryCache.remove(newKey)
        prefs.edit()
            .remove(legacyKey)
            .remove(newKey)
            .apply()
    }

    // =========================================================================
    // Encryption / Decryption
    // =========================================================================

    /**
     * @return Base64-encoded `[IV | AES-GCM-256 ciphertext]`.
     *         `null` if the Keystore is unavailable.
     */
    private fun encrypt(plaintext: String): String? {
        return try {
            val key = getOrCreateKey() ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key)

            // Randomized encryption is required, so the cipher chooses the IV and encrypt stores
            // it with the output.
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))

            // Layout example: a 5-byte plaintext gives 12 IV bytes, 5 ciphertext bytes and a
            // 16-byte tag. That is 33 bytes, or 44 Base64 characters.
            val output = ByteArray(iv.size + ciphertext.size)
            System.arraycopy(iv, 0, output, 0, iv.size)
            System.arraycopy(ciphertext, 0, output, iv.size, ciphertext.size)

            Base64.encodeToString(output, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Encryption failed: ${e.message}")
            null
        }
    }

    /**
     * Decrypts a Base64 blob produced by [encrypt].
     * AEADBadTagException is caught separately to handle
     * GCM authentication failures gracefully.
     */
    private fun decrypt(base64Ciphertext: String): String? {
        return try {
            val key = getOrCreateKey() ?: return null
            val combined = Base64.decode(base64Ciphertext, Base64.NO_WRAP)
            // A blob of IV_LENGTH bytes or fewer holds no ciphertext. The smallest valid blob is
            // 28 bytes: the IV plus an empty plaintext's 16-byte tag.
            if (combined.size <= IV_LENGTH) return null

            val iv = combined.copyOfRange(0, IV_LENGTH)
            val ciphertext = combined.copyOfRange(IV_LENGTH, combined.size)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must equal the one used at encryption, which is the Keystore default
            // of 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            Log.e(TAG, "Ciphertext failed GCM auth — treating as corrupted")
            null
        } catch (e: KeyPermanentlyInvalidatedException) {
            Log.e(TAG, "Keystore key permanently invalidated")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed: ${e.message}")
            null
        }
    }

    // =========================================================================
    // Keystore helpers
    // =========================================================================

    private fun getOrCreateKey(): SecretKey? = try {
        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER)
        // An AndroidKeyStore instance must be loaded before the alias can be queried.
        ks.load(null)
        (ks.getKey(KEY_ALIAS, null) as? SecretKey) ?: generateKey()
    } catch (e: Exception) {
        Log.e(TAG, "Failed to access Keystore: ${e.message}")
        null
    }

    private fun buildSpec(useStrongBox: Boolean): KeyGenParameterSpec {
        // With no user authentication required, the key stays usable in the background. Randomized
        // encryption forbids caller-supplied IVs.
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .setRandomizedEncryptionRequired(true)

        // setIsStrongBoxBacked exists only on API 28 and later.
        if (useStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }

        return builder.build()
    }

    /**
     * Generates a new AES-256 key.
     * Attempts StrongBox first (API 28+ with hardware feature),
     * then falls back to regular TEE-backed key if StrongBox
     * key generation fails.
     */
    private fun generateKey(): SecretKey? {
        // The feature flag alone does not guarantee success, so a failed StrongBox attempt falls
        // back to a TEE-backed key.
        val canUseStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                context.packageManager.hasSystemFeature("android.hardware.strongbox_keystore")

        if (canUseStrongBox) {
            val strongKey = tryGenerateKey(buildSpec(useStrongBox = true))
            if (strongKey != null) return strongKey
            Log.w(TAG, "StrongBox key generation failed; retrying with TEE-backed key")
        }

        return tryGenerateKey(buildSpec(useStrongBox = false))
    }

    /**
     * Returns null on any failure so generateKey can fall back. If both attempts fail, encrypt and
     * decrypt return null.
     */
    private fun tryGenerateKey(spec: KeyGenParameterSpec): SecretKey? = try {
        val kg = KeyGenerator.getInstance("AES", KEYSTORE_PROVIDER)
        kg.init(spec)
        kg.generateKey()
    } catch (e: Exception) {
        Log.w(TAG, "KeyGenerator init failed: ${e.message}")
        null
    }
}
