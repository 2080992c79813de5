/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns lowercase hex, always 64 characters.
 */
package io.fenbelor.sdk.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object SHA256 {
    @Throws(NoSuchAlgorithmException::class)
    fun hash(data: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data.toByteArray(Charsets.UTF_8))
        val hexString = StringBuilder()
        for (hashByte in hashBytes) {
            // %02x keeps leading zeros, and a negative byte such as -1 prints as "ff", so every
            // byte gives exactly two characters.
            hexString.append(String.format("%02x", hashByte))
        }
        return hexString.toString()
    }
}
