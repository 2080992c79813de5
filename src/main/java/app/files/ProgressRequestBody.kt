/*
 * Wraps an OkHttp RequestBody so its upload can be tracked. Content type and length come from the
 * wrapped body. While writing, the wrapped body's bytes go through a ProgressSink that reports
 * each chunk to the listener.
 */
package app.files

import okio.BufferedSink
import okio.buffer
import okhttp3.RequestBody

class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : RequestBody() {

    override fun contentType() = requestBody.contentType()

    override fun contentLength(): Long = requestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val progressSink = ProgressSink(
            sink = sink,
            requestBody = this,
            progressListener = progressListener
        ).buffer()
        requestBody.writeTo(progressSink)
        // The buffer holds the final bytes until it is flushed; without this, the last chunk would
        // neither reach the sink nor be reported.
        progressSink.flush()
    }
}
