package app.auth

import app.device.ApiResponse
import app.secure.AuthRepository
import com.prirador.autoread.model.OTPAutoReadData
import com.prirador.v2.android.sdk.main.PriradorSdkManager
import com.prirador.v2.android.sdk.model.AuthResult
import com.prirador.v2.android.sdk.model.AuthSource
import com.prirador.v2.android.sdk.network.model.TimerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Polls the transaction status while the user finishes the login elsewhere (a link, another
 * app), and hands a completed login on through observeTimer. The poll runs in the given scope,
 * so it ends when that scope is cancelled.
 */
internal class TimerController(private val repository: AuthRepository, private val scope: CoroutineScope) {
    private val sms = MutableSharedFlow<Result<OTPAutoReadData>>(extraBufferCapacity = 1)
    private val results = MutableSharedFlow<AuthResult>(extraBufferCapacity = 8)

    @Volatile
    private var job: Job? = null

    fun observeSms(): Flow<Result<OTPAutoReadData>> = sms

    fun observeTimer(): Flow<AuthResult> = results

    /**
     * Polls every interval until the status carries the one-tap result or the timeout has
     * passed; a new start replaces the running poll. Defaults are 200 ms and 7000 ms.
     */
    fun start(timerSettings: TimerSettings?) {
        clear()
        val interval = timerSettings?.interval ?: 200L
        val timeout = timerSettings?.timeout ?: 7000L
        job = scope.launch {
            var elapsed = 0L
            while (elapsed <= timeout) {
                delay(interval)
                elapsed += interval
                val response = repository.getTransactionStatus(PriradorSdkManager.getState())
                val oneTap = (response as? ApiResponse.SuccessResponse)?.data?.oneTap ?: continue
                results.emit(AuthResult(AuthSource.ONETAP, oneTap.toJson(), 200))
                return@launch
            }
        }
    }

    /** Stops the running poll. */
    fun clear() {
        job?.cancel()
        job = null
    }

    fun onAuthSuccess() = clear()
}
