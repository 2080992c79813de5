/*
 * Runs ApiWorker.doWork directly, outside any WorkManager, against a MockWebServer to pin down how
 * one queued send_event call maps HTTP outcomes to Result values. attempt builds WorkerParameters
 * by hand with the attempt count under test and points the base-URL metadata at the chosen server,
 * so retry limits and signing can be checked one attempt at a time. The expected rule is as
 * follows. A refused connection and 503, 408, 429 or 500 answers are retried. From attempt index 2
 * on, the worker fails instead. A 400 fails at once, and a 200 succeeds.
 */
package io.fenbelor.sdk.work

import android.os.Bundle
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import io.fenbelor.sdk.network.ApiExecutor
import io.fenbelor.sdk.utils.SecurePreferenceManager
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** Runs the worker's given attempt (0-based) of a queued send_event against [answer] from [baseUrl]. */
    private fun attempt(
        runAttemptCount: Int,
        answer: MockResponse? = null,
        baseUrl: String = server.url("/").toString(),
    ): ListenableWorker.Result {
        // MockWebServer serves queued answers in order, so this answer goes to the worker's
        // request.
        answer?.let(server::enqueue)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(ApiExecutor.BASE_URL_KEY, baseUrl) }
        val now = Executor { it.run() }
        val input = workDataOf("api_method" to "send_event", "parameters" to """{"eventName":"open"}""")
        // The attempt count and the 0 after it are passed positionally. Both executors run tasks
        // inline, and the progress and foreground updaters throw because the test expects neither
        // to be called.
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), runAttemptCount, 0,
            now, WorkManagerTaskExecutor(now), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> error("unused") }, ForegroundUpdater { _, _, _ -> error("unused") },
        )
        // doWork is a suspend function, so runBlocking runs it on the test thread.
        return runBlocking { ApiWorker(app, params).doWork() }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code).setBody("{}")

    @Test
    fun retriesTransientFailuresAndGivesUpAfterThreeAttempts() {
        val retry = ListenableWorker.Result.retry()
        // A server that is started and then shut down leaves a URL on a port where nothing
        // listens, which gives a connection failure.
        val closed = MockWebServer().apply { start(); shutdown() }.url("/").toString()
        assertEquals(retry, attempt(0, baseUrl = closed))
        assertEquals(retry, attempt(0, status(503)))
        // Retry-After keeps OkHttp from repeating the 408 itself.
        assertEquals(retry, attempt(1, status(408).setHeader("Retry-After", "1")))
        assertEquals(retry, attempt(1, status(429)))
        // Third attempt: a transient failure now fails; a fourth never reaches the server.
        assertEquals(ListenableWorker.Result.Failure::class, attempt(2, status(500))::class)
        // No answer is queued for attempt index 3: the worker must stop before sending, so the
        // server's count stays at four (503, 408, 429, 500).
        assertEquals(ListenableWorker.Result.Failure::class, attempt(3)::class)
        assertEquals(4, server.requestCount)
        // A client error is final, success is success.
        assertEquals(ListenableWorker.Result.Failure::class, attempt(0, status(400))::class)
        assertEquals(ListenableWorker.Result.Success::class, attempt(0, status(200))::class)
        // The first recorded request, from the 503 attempt, shows that the method name becomes the
        // URL path.
        assertEquals("/send_event", server.takeRequest().path)
    }

    @Test
    fun aSignedRequestCutOffIsRetriedNotResentUnsigned() {
        // The secret and key id are saved under ApiExecutor's keys, so the worker signs its
        // request.
        val keys = SecurePreferenceManager(app)
        keys.saveString(ApiExecutor.SECRET_KEY, ApiExecutor.SECRET_KEY_SECURE, "s3cret")
        keys.saveString(ApiExecutor.KEY_ID, ApiExecutor.KEY_ID_SECURE, "key-7")
        try {
            // This answer drops the connection once the request is read. The 200 queued behind it
            // would be served if the worker sent the request a second time.
            server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
            assertEquals(ListenableWorker.Result.retry(), attempt(0, status(200)))
            assertEquals("HMAC", server.takeRequest().getHeader("Authorization"))
            // A single request in total, carrying HMAC auth, means the dropped signed call led to
            // a retry result and not to a second, unsigned send.
            assertEquals(1, server.requestCount)
        } finally {
            // Both keys are removed in finally so that stored signing keys do not reach other
            // tests.
            keys.remove(ApiExecutor.SECRET_KEY, ApiExecutor.SECRET_KEY_SECURE)
            keys.remove(ApiExecutor.KEY_ID, ApiExecutor.KEY_ID_SECURE)
        }
    }
}
