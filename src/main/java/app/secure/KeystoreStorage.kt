/*
 * Implements SecureStorage's encrypt and decrypt with an AES-256 key kept in the Android Keystore
 * under a fixed alias, so the key material stays inside the Keystore. Construction loads or
 * creates the key once. Each encrypt returns Base64 of a fresh IV plus GCM ciphertext, which
 * decrypt splits apart again.
 */
package app.secure

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class KeystoreStorage @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class
) constructor(context: Context) : SecureStorage(context) {
    companion object {
        private const val MASTER_KEY_ALIAS = "Prirador.MasterKey.AES"
    }

    private var masterKey: SecretKey

    /**
     * Any Keystore failure here propagates out of the constructor, and SecureStorage.create turns
     * it into null.
     */
    init {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        if (keyStore.containsAlias(MASTER_KEY_ALIAS)) {
            // Reusing the existing alias keeps values encrypted in earlier sessions decryptable;
            // Keystore entries take no password, hence null.
            masterKey = keyStore.getKey(MASTER_KEY_ALIAS, null) as SecretKey
        } else {
            val keyGen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            // GCM with no padding matches the AES/GCM/NoPadding transformation that encrypt and
            // decrypt request.
            val spec = KeyGenParameterSpec.Builder(
                MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGen.init(spec)
            masterKey = keyGen.generateKey()
        }
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    override fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a random one, which must be read back and
        // stored because decrypt needs it.
        cipher.init(Cipher.ENCRYPT_MODE, masterKey)
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // doFinal appends a 128-bit tag, so "abc" gives 12 IV + 3 + 16 tag = 31 bytes, or 44
        // Base64 characters.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    override fun decrypt(base64Cipher: String): String {
        // Stored layout: 12-byte GCM IV followed by the ciphertext
        val decoded = Base64.decode(base64Cipher, Base64.NO_WRAP)
        val iv = decoded.copyOfRange(0, 12)
        val encrypted = decoded.copyOfRange(12, decoded.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match the tag written by encrypt; tampered input or a
        // different key makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

}
