package app.files

/**
 * Told how many bytes of a request body have been written so far.
 */
fun interface ProgressListener {
    fun onProgress(bytes: Long, contentLength: Long)
}
