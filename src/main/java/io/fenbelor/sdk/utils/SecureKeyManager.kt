package io.fenbelor.sdk.utils

import android.content.Context
import java.io.ByteArrayOutputStream

/**
 * Manages the signing key reconstruction from split obfuscated parts.
 *
 * The signing key is split into multiple components:
 * - Part 1: Static obfuscated bytes embedded in code
 * - Part 2: Reconstructed from indices
 * - Part 3: Caller-provided bundle ID and secret
 */
object SecureKeyManager {

    // Obfuscated static portion (placeholder values)
    private val keyPart1 = byteArrayOf(0x00, 0x00, 0x00)

    // Indexed reconstruction data (placeholder values)
    private val keyPart2Indices = intArrayOf(0x00, 0x00, 0x00, 0x00, 0x00)

    // Transformation constants (placeholder values)
    private val xorMask = byteArrayOf(0x00, 0x00, 0x00)

    /**
     * Reconstructs the signing key from multiple sources
     *
     * @param context Android context (not used)
     * @param bundleId The bundle ID (can be variable)
     * @param secretKey The user-provided secret (variable)
     * @return Reconstructed signing key, or null if reconstruction fails
     */
    fun reconstructSigningKey(
        context: Context,
        bundleId: String,
        secretKey: String
    ): ByteArray? {
        return try {
            val keyBuilder = ByteArrayOutputStream()

            // Part 1: Decode obfuscated bytes
            val part1 = keyPart1.mapIndexed { index, byte ->
                (byte.toInt() xor xorMask[index].toInt()).toByte()
            }.toByteArray()
            // xorMask must be at least as long as keyPart1; a shorter mask throws an index error,
            // which the catch below turns into a null return.
            keyBuilder.write(part1)

            // Part 2: Reconstruct from indices
            val part2 = keyPart2Indices.asList().mapNotNull { index ->
                index.toByte()
            }.toByteArray()
            // toByte keeps only the low 8 bits, so an index above 255 wraps (0x141 becomes 0x41).
            // The lambda never yields null, so every index contributes one byte.
            keyBuilder.write(part2)

            // Part 3: Dynamic content (user-provided)
            keyBuilder.write(bundleId.toByteArray(Charsets.UTF_8))
            // bundleId bytes are written before secretKey bytes, with no separator or length
            // prefix between them.
            keyBuilder.write(secretKey.toByteArray(Charsets.UTF_8))

            // Final signing key
            keyBuilder.toByteArray()
        } catch (e: Exception) {
            // Any exception while building the key gives null instead of propagating.
            null
        }
    }
}
