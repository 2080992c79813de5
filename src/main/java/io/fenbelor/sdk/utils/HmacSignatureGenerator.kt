package io.fenbelor.sdk.utils

import android.util.Base64
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Handles orthogonal concerns of HMAC request signing including:
 * - HMAC-SHA256 signature generation
 * - Request canonical string building
 */
class HmacSignatureGenerator(
  secretKeyBytes: ByteArray, // Accept byte array for memory safety
  private val keyId: String,
) {
  /**
   * Declared before the init block, so the spec is built from the key bytes before init zeroes the
   * caller's array.
   */
  private val secretKey = SecretKeySpec(secretKeyBytes, HMAC_ALGORITHM)
  // ThreadLocal Mac instance for thread safety and performance
  companion object {
    private const val HMAC_ALGORITHM = "HmacSHA256"
    // There is one Mac per thread because a Mac holds state between init and doFinal. Sharing one
    // across threads could mix inputs from concurrent signatures.
    private val macThreadLocal = object : ThreadLocal<Mac>() {
      override fun initialValue(): Mac {
        return try {
          Mac.getInstance(HMAC_ALGORITHM)
        } catch (e: NoSuchAlgorithmException) {
          // This is unchecked, so a missing algorithm surfaces from the first get() on each
          // thread, not at construction.
          throw RuntimeException("HMAC-SHA256 not available", e)
        }
      }
    }
  }

  init {
    // Clear the input byte array from memory after creating SecretKeySpec for security
    secretKeyBytes.fill(0)
  }

  /**
   * Represents a signed request with all necessary information
   */
  data class SignedRequest(
    val signature: String,
    val timestamp: Long,
    val keyId: String,
  )

  /**
   * Build canonical string
   * Format: timestamp\ncontentHash (simplified for symmetric HMAC)
   *
   * @param timestamp Request timestamp in Unix milliseconds
   * @param contentHash SHA-256 hash of request body
   * @return Canonical string ready for signing
   */
  private fun buildCanonicalString(
    timestamp: Long,
    contentHash: String,
  ): String {
    // Simplified canonical string for HMAC - just timestamp and content hash
    return "$timestamp\n$contentHash"
  }

  /**
   * Generate HMAC-SHA256 signature for the given canonical string
   *
   * @param canonicalString The string to sign
   * @return Base64-encoded signature
   * @throws RuntimeException If HMAC signing fails
   */
  private fun generateHmac(canonicalString: String): String {
    // Use ThreadLocal Mac instance for thread safety and performance
    val mac = macThreadLocal.get()
    
    // The per-thread Mac is shared by every generator instance on that thread. Calling init on
    // every call rebinds it to this instance's key and resets any leftover state.
    return try {
      // Initialize the Mac instance with the current secret key
      mac.init(secretKey)
      
      // Generate HMAC signature
      val data = canonicalString.toByteArray(Charsets.UTF_8)
      val signature = mac.doFinal(data)
      Base64.encodeToString(signature, Base64.NO_WRAP) // Use NO_WRAP for header usage
    } catch (e: InvalidKeyException) {
      throw RuntimeException("HMAC signing failed", e)
    }
  }

  /**
   * Generate SHA-256 hash of content and encode as base64
   *
   * @param content Content to hash
   * @return Base64-encoded SHA-256 hash
   */
  @Throws(NoSuchAlgorithmException::class)
  private fun sha256Hash(content: String): String {
    // A fresh digest is created on each call, so no digest state is shared between threads.
    val digest = MessageDigest.getInstance("SHA-256")
    val hash = digest.digest(content.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(hash, Base64.NO_WRAP) // Use NO_WRAP for header usage
  }

  /**
   * Sign a request payload and return signature components
   *
   * @param payload The request body/payload to sign
   * @param timestamp Request timestamp in Unix milliseconds
   * @param onCanonicalString Optional callback to receive the canonical string for logging
   * @return SignedRequest containing signature and metadata
   */
  @Throws(NoSuchAlgorithmException::class)
  fun signRequest(
    payload: String?,
    timestamp: Long = System.currentTimeMillis(),
    onCanonicalString: ((String) -> Unit)? = null,
  ): SignedRequest {
    // A null payload and an empty payload are treated differently. Null gives an empty hash, while
    // "" gives the Base64 SHA-256 of zero bytes.
    val contentHash =
      if (payload != null) {
        sha256Hash(payload)
      } else {
        // Without a payload the content hash is empty
        ""
      }

    // For example, timestamp 1000 with hash "abc=" gives "1000\nabc=". A null payload gives
    // "1000\n".
    val canonicalString = buildCanonicalString(timestamp, contentHash)

    // Allow caller to log the canonical string
    onCanonicalString?.invoke(canonicalString)

    val signature = generateHmac(canonicalString)

    // This returns the same timestamp that was signed, so the timestamp header must carry exactly
    // this value.
    return SignedRequest(
      signature = signature,
      timestamp = timestamp,
      keyId = keyId,
    )
  }

}
