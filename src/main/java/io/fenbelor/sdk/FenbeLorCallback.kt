package io.fenbelor.sdk

/**
 * Outcome of an asynchronous FenbelorJava call.
 */
interface FenbeLorCallback<T> {
    fun onSuccess(result: T)

    fun onError(error: String)
}
