/*
 * Runs one queued API call as a WorkManager coroutine job. doWork rebuilds a FenbeLorWorkRequest
 * from the worker's input, hands its method and parameters to a new ApiExecutor, and turns the
 * outcome into success, retry or failure. Any thrown exception goes to handleException, which
 * sorts network and HTTP errors into retriable and non-retriable kinds. The retry budget rests on
 * runAttemptCount, which WorkManager sets to zero on the first run and raises on each rescheduled
 * run. Every result carries output Data with a success flag and the one-based attempt number.
 */
package io.fenbelor.sdk.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import io.fenbelor.sdk.network.ApiExecutor
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Validates [FenbeLorWorkRequest] data, delegates to [ApiExecutor],
 * and translates outcomes into [ListenableWorker.Result].
 *
 * Retry policy: up to 3 attempts total (1 original + 2 retries)
 * on transient failures. Non-retriable failures fail immediately.
 * When max attempts are exhausted on a retriable error, returns
 * [ListenableWorker.Result.failure].
 */
class ApiWorker(
    private val context: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "ApiWorker"
        /**
         * This counts total runs, not extra retries: with runAttemptCount starting at 0, runs 0
         * and 1 may ask for a retry, and run 2 must end in success or failure.
         */
        private const val MAX_RETRIES = 3
    }

    override suspend fun doWork(): ListenableWorker.Result {
        // This check comes before any parsing or network work, so a run whose count has reached
        // the cap never calls the API again.
        if (runAttemptCount >= MAX_RETRIES) {
            Log.w(TAG, "Max retries ($MAX_RETRIES) exceeded for work")
            return ListenableWorker.Result.failure(
                createErrorOutput("Max retries exceeded")
            )
        }

        // A null request means the input Data could not be turned into a request; a retry would
        // read the same data, so the work fails at once.
        val workRequest = FenbeLorWorkRequest.fromWorkerParameters(workerParams)
        Log.d(TAG, "Work request: $workRequest")
        if (workRequest == null) {
            Log.e(TAG, "Invalid work request data")
            return ListenableWorker.Result.failure(
                createErrorOutput("Invalid work request data")
            )
        }

        // Success depends only on the call returning without throwing; the Boolean from
        // executeApiCall is not checked here.
        return try {
            Log.d(TAG, "Executing work request: ${workRequest.apiMethod}, attempt: ${runAttemptCount + 1}")
            executeApiCall(workRequest)
            Log.d(TAG, "Work request completed successfully: ${workRequest.apiMethod}")
            ListenableWorker.Result.success(createSuccessOutput())
        } catch (e: Exception) {
            Log.e(TAG, "Work request exception: ${workRequest.apiMethod}", e)
            handleException(e)
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private suspend fun executeApiCall(workRequest: FenbeLorWorkRequest): Boolean {
        return ApiExecutor(context)
            .executeApiCall(workRequest.apiMethod, workRequest.parameters)
    }

    /**
     * Maps exceptions to worker results.
     *
     * - IOException / SocketTimeoutException → retry (transient network)
     * - HTTP exception with status 5xx / 408 / 429 → retry
     * - All other HTTP exceptions → failure (non-retriable)
     * - Other exceptions → failure (non-retriable)
     *
     * Retries are capped by [MAX_RETRIES]; once the cap is
     * reached, the problem is reported as a failure.
     */
    private fun handleException(exception: Exception): ListenableWorker.Result {
        return when {
            exception is IOException || exception is SocketTimeoutException -> {
                Log.w(TAG, "Network error, will retry: ${exception.message}")
                // On runs 0 and 1 this returns retry; on run 2, the third attempt, it reports
                // failure with the exception message.
                if (runAttemptCount < MAX_RETRIES - 1) {
                    ListenableWorker.Result.retry()
                } else {
                    ListenableWorker.Result.failure(
                        createErrorOutput(exception.message ?: "Network error")
                    )
                }
            }

            exception is HttpException -> {
                val code = exception.code()
                // For example, 503, 408 and 429 count as transient, while 404 or 401 fail at once
                // on any attempt.
                val isRetriable = code in 500..599 || code == 408 || code == 429
                if (isRetriable) {
                    Log.w(TAG, "Retriable HTTP error ${exception.code()}, will retry")
                    if (runAttemptCount < MAX_RETRIES - 1) {
                        ListenableWorker.Result.retry()
                    } else {
                        ListenableWorker.Result.failure(
                            createErrorOutput("HTTP error ${exception.code()}")
                        )
                    }
                } else {
                    Log.e(TAG, "Non-retriable HTTP error ${exception.code()}")
                    ListenableWorker.Result.failure(
                        createErrorOutput("HTTP error ${exception.code()}")
                    )
                }
            }

            else -> {
                Log.e(TAG, "Non-retriable error: ${exception.message}")
                ListenableWorker.Result.failure(
                    createErrorOutput(exception.message ?: "Unknown error")
                )
            }
        }
    }

    private fun createSuccessOutput(): Data {
        return workDataOf(
            "success" to true,
            "attempt" to (runAttemptCount + 1)
        )
    }

    /**
     * The attempt field is one-based, so a failure on the third run reports attempt 3.
     */
    private fun createErrorOutput(error: String): Data {
        return workDataOf(
            "success" to false,
            "error" to error,
            "attempt" to (runAttemptCount + 1)
        )
    }
}
