package io.fenbelor.sdk.utils

import android.content.Context
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okio.Buffer
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * OkHttp interceptor that adds HMAC-SHA256 signature headers to requests.
 * Coordinates between orthogonal components:
 * - SecureKeyManager: Signing key reconstruction
 * - HmacSignatureGenerator: Signature computation with ThreadLocal Mac instances
 *
 * The signature generator is initialized lazily on first use.
 */
class HmacSigningInterceptor(
  private val context: Context,
  private val bundleId: String,
  private val secretKey: String,
  private val keyId: String,
  // Executor for signing work; not used by the interceptor itself
  private val signingExecutor: ExecutorService = createSigningExecutor(),
) : Interceptor {
  private val TAG = "HmacSigning"

  companion object {
    // Header names
    private const val AUTHORIZATION_HEADER = "Authorization"
    private const val KEY_ID_HEADER = "x-Key-Id"
    private const val SIGNATURE_HEADER = "x-Signature"
    private const val TIMESTAMP_HEADER = "x-Timestamp"

    private fun createSigningExecutor(): ExecutorService {
      val cores = Runtime.getRuntime().availableProcessors()
      // With 8 cores there are 4 core and 8 max threads. With 2 cores there are 2 and 4. Threads
      // beyond the core count start only once the 100-slot queue is full.
      val coreThreads = maxOf(2, cores / 2) // Use half of available cores for signing

      // When both the queue and the max threads are full, CallerRunsPolicy runs the task on the
      // submitting thread.
      return ThreadPoolExecutor(
        coreThreads, // core pool size
        coreThreads * 2, // max pool size
        60L, // keepAliveTime
        TimeUnit.SECONDS, // time unit
        LinkedBlockingQueue<Runnable>(100), // work queue with limited capacity to prevent overload
        ThreadFactory { runnable ->
          Thread(runnable, "hmac-signing-${Thread.currentThread().id}").apply { isDaemon = true }
        },
        ThreadPoolExecutor.CallerRunsPolicy(), // fallback when queue is full
      )
    }
  }

  // Signature generator, or null when the key is missing or cannot be reconstructed
  private val signatureGenerator: HmacSignatureGenerator? by lazy {
    try {
      // A blank id or key disables signing, and every request is then sent unsigned.
      if (keyId.isBlank() || secretKey.isBlank()) {
        return@lazy null
      }

      // lazy caches the result, so a null from a failed reconstruction is never retried during
      // this interceptor's life.
      val keyBytes = SecureKeyManager.reconstructSigningKey(context, bundleId, secretKey)
      if (keyBytes != null) {
        return@lazy HmacSignatureGenerator(keyBytes, keyId)
      } else {
        return@lazy null
      }
    } catch (e: Exception) {
      return@lazy null
    }
  }

  /**
   * Add HMAC signature headers to the request.
   */
  private fun addSignatureHeaders(
    request: Request,
    signature: String,
    timestamp: Long,
  ): Request =
    request
      .newBuilder()
      .header(AUTHORIZATION_HEADER, "HMAC")
      .header(KEY_ID_HEADER, keyId)
      .header(TIMESTAMP_HEADER, timestamp.toString())
      .header(SIGNATURE_HEADER, signature)
      .build()

  /**
   * Read the request body as UTF-8; returns an empty string if it cannot be read.
   */
  private fun readRequestBody(requestBody: RequestBody): String =
    try {
      val buffer = Buffer()
      // An unreadable body yields "", which is hashed as an empty body rather than treated as an
      // absent one.
      requestBody.writeTo(buffer)
      buffer.readUtf8()
    } catch (e: IOException) {
      ""
    }

  override fun intercept(chain: Interceptor.Chain): Response {
    val originalRequest = chain.request()

    // Early return if signature generator is not available
    val generator = signatureGenerator
    // Without a generator, the request passes through unchanged and has no signature headers.
    if (generator == null) {
      return chain.proceed(originalRequest)
    }

    val signedRequestWithHeaders = try {
      // Read body if present, otherwise use null
      val body = originalRequest.body
      val bodyContent =
        if (body != null) {
          readRequestBody(body)
        } else {
          null // No body
        }

      val signedRequest =
        generator.signRequest(bodyContent, onCanonicalString = { })

      addSignatureHeaders(originalRequest, signedRequest.signature, signedRequest.timestamp)
    } catch (e: Exception) {
      // If signing fails, the original request is sent without signature headers.
      return chain.proceed(originalRequest)
    }
    // A failure of the signed request itself reaches the caller; it is not resent unsigned.
    return chain.proceed(signedRequestWithHeaders)
  }
}
