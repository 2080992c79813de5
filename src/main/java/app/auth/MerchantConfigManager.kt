package app.auth

import app.device.ApiResponse
import app.init.SdkInitializer
import app.secure.AuthRepository
import com.prirador.v2.android.sdk.main.PriradorSdkManager as SdkManager
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds a state string and the merchant config fetched with it. startConfigJob must first obtain a
 * non-empty state, and only then is the config fetch launched, so getMerchantConfig returns null
 * until that job finishes or when the fetch fails.
 */
internal class MerchantConfigManager(private val userAuthApiRepository: AuthRepository, private val ioScope: CoroutineScope) {
    /**
     * Written by the IO coroutine launched in initConfigJob and read by getMerchantConfig without
     * waiting for configJob.
     */
    private var merchantConfig: MerchantConfigResponse? = null
    // Shared by fetchMerchantConfig and fetchState
    private var retryCount: Int = 0
    // True when the state came from local storage rather than the API
    private var stateLoaded = false
    /**
     * The empty string means "no state"; hasState, initConfigJob and refreshState all treat it as
     * a failure.
     */
    var state: String = ""
        private set

    private var configJob: Job? = null

    /**
     * On an error response this calls itself again while retryCount is below 3. Starting from 0,
     * errors at counts 0, 1 and 2 each retry, and the fourth error returns a failure. A success
     * with null data fails at once without a retry.
     */
    private suspend fun fetchMerchantConfig(): Result<MerchantConfigResponse> {
        val queryParams = buildMap {
            // A null or empty uid becomes "", and then the uid parameter is left out.
            val uid = SdkManager.getUid().takeUnless { it.isNullOrEmpty() } ?: ""
            if (uid.isNotEmpty()) {
                put("uid", uid)
            }

            put("metadata", SdkManager.config.buildInfoJsonSync().toString())
        }

        // Sends the state that loadStoredState set before this coroutine was launched.
        return when (val apiResponse = userAuthApiRepository.getMerchantConfig(state, queryParams)) {
            is ApiResponse.SuccessResponse -> {
                apiResponse.data?.let { merchantConfigRes ->
                    Result.success(merchantConfigRes)
                } ?: Result.failure(Exception("Failed to parse the merchant config"))
            }

            is ApiResponse.ErrorResponse -> {
                if (this.retryCount >= 3) {
                    return Result.failure(Exception("Failed to init"))
                }
                retryCount += 1
                return this.fetchMerchantConfig()
            }
        }
    }

    /**
     * Uses the same retry rule and counter as fetchMerchantConfig, so retries spent here leave
     * fewer for the config fetch. A success with a missing or empty state fails with no retry.
     */
    private suspend fun fetchState(): Result<String> {
        val queryParams = buildMap {
            val uid = SdkManager.getUid().takeUnless { it.isNullOrEmpty() } ?: ""
            if (uid.isNotEmpty()) {
                put("uid", uid)
            }
        }

        return when (val apiResponse = this.userAuthApiRepository.getState(queryParams)) {
            is ApiResponse.SuccessResponse -> {
                val state = apiResponse.data?.state
                if (state.isNullOrEmpty()) {
                    return Result.failure(Exception("Incorrect data delivery"))
                }

                // Saved so that the next loadStoredState finds it in storage without a network
                // call.
                SdkInitializer.plainStorage
                    .putString("prirador_longclaw_state", state)

                Result.success(state)
            }

            is ApiResponse.ErrorResponse -> {
                if (this.retryCount >= 3) {
                    return Result.failure(Exception("Failed to init"))
                }
                retryCount += 1
                return this.fetchState()
            }
        }
    }

    /**
     * Turns any failure into null and drops the exception.
     */
    private suspend fun loadMerchantConfig(): MerchantConfigResponse? {
        val result = fetchMerchantConfig()
        return result.getOrNull()
    }

    /**
     * A stored value wins, and the API is asked only when storage is empty. stateLoaded is true
     * only on the stored path, which is what lets refreshState replace it.
     */
    private suspend fun loadStoredState(): String {
        this.state = SdkInitializer.plainStorage
            .getString("prirador_longclaw_state").orEmpty()

        if (this.state.isNotEmpty()) {
            this.stateLoaded = true
            return this.state
        }

        val result = this.fetchState()
        this.stateLoaded = false
        if (result.isSuccess) {
            this.state = result.getOrThrow()
        } else {
            // Logging is skipped when getService returns null.
            SdkManager.getService()?.logEvent(
                "native_init_headless",
                JSONObject().apply { put("error", "Failed to load the state.") }
            )
            this.state = ""
        }

        return this.state
    }

    /**
     * Returns true as soon as the job is launched, not when the config arrives.
     */
    private suspend fun initConfigJob(): Boolean {
        this.state = this.loadStoredState()
        if (this.state.isEmpty()) {
            return false
        }

        this.configJob = this.ioScope.launch(Dispatchers.IO) {
            this@MerchantConfigManager.merchantConfig = loadMerchantConfig()
        }
        return true
    }

    suspend fun startConfigJob(): Boolean {
        return this.initConfigJob()
    }

    fun hasState(): Boolean = this.state.isNotEmpty()

    fun getMerchantConfig(): MerchantConfigResponse? = this.merchantConfig

    // Drops a stored state and fetches a new one; only applies when the state came from storage
    suspend fun refreshState(): Boolean {
        // A state fetched from the API during this run is not replaced, so this returns false even
        // though a state exists.
        if (!this.stateLoaded) {
            return false
        }

        // Cleared before the fetch, so a second call returns false whatever this fetch returns.
        this.stateLoaded = false
        // Removed first, so a failed fetch leaves nothing stored, while a success stores the new
        // value inside fetchState.
        SdkInitializer.plainStorage
            .remove("prirador_longclaw_state")

        val result = this.fetchState()

        if (result.isSuccess) {
            this.state = result.getOrThrow()
        } else {
            SdkManager.getService()?.logEvent(
                "native_init_headless",
                JSONObject().apply { put("error", "Failed to load the state.") }
            )
            this.state = ""
        }

        // merchantConfig is not fetched again here and keeps its earlier value.
        return this.hasState()
    }

    companion object
}
