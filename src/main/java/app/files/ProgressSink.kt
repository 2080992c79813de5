/*
 * A forwarding sink that counts the bytes passed to the underlying sink. After each write it
 * reports the running total and the body's content length to the listener.
 */
package app.files

import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import okhttp3.RequestBody

internal class ProgressSink(
    sink: Sink,
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : ForwardingSink(sink) {

    private var bytesWritten = 0L

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        // The count is cumulative: writes of 8192 and then 1808 bytes report 8192 and then 10000.
        bytesWritten += byteCount

        progressListener.onProgress(
            bytes = bytesWritten,
            contentLength = requestBody.contentLength()
        )
    }
}
