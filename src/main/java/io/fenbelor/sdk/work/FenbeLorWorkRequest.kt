package io.fenbelor.sdk.work

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

/**
 * One API operation queued on WorkManager and run by [ApiWorker].
 * The parameters travel as one JSON string, since work Data holds no nested maps.
 */
data class FenbeLorWorkRequest(
    val apiMethod: String,
    val parameters: Map<String, Any>,
) {
    companion object {
        private const val WORK_TAG = "fenbelor_api_work"
        private const val KEY_API_METHOD = "api_method"
        private const val KEY_PARAMETERS = "parameters"
        private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
        private val parametersType = object : TypeToken<Map<String, Any>>() {}.type

        /**
         * Throws when WorkManager is not initialised or the data is over its size limit.
         */
        @Suppress("DEPRECATION")
        fun enqueue(request: FenbeLorWorkRequest) {
            val work = OneTimeWorkRequestBuilder<ApiWorker>()
                .setInputData(
                    workDataOf(
                        KEY_API_METHOD to request.apiMethod,
                        KEY_PARAMETERS to gson.toJson(request.parameters),
                    )
                )
                .addTag(WORK_TAG)
                .build()
            WorkManager.getInstance().enqueue(work)
        }

        @Suppress("DEPRECATION")
        fun cancelAll() {
            WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG)
        }

        /** Null when the input data is missing or unreadable. */
        fun fromWorkerParameters(workerParameters: WorkerParameters): FenbeLorWorkRequest? {
            val apiMethod = workerParameters.inputData.getString(KEY_API_METHOD) ?: return null
            val json = workerParameters.inputData.getString(KEY_PARAMETERS) ?: return null
            return try {
                val parameters: Map<String, Any>? = gson.fromJson(json, parametersType)
                parameters?.let { FenbeLorWorkRequest(apiMethod, it) }
            } catch (e: Exception) {
                null
            }
        }
    }
}
