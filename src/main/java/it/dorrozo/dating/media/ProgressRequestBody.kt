/*
 * Wraps an OkHttp request body so the bytes passing to the network sink are counted and turned
 * into percentages. The delegate writes into a buffer over a counting forwarding sink. Each write
 * adds to the count and reports only when the whole-number percentage changes.
 */
package it.dorrozo.dating.media

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** [delegate] as it is written out, telling [onProgress] each new percentage (0 to 100). */
class ProgressRequestBody(private val delegate: RequestBody, private val onProgress: (Int) -> Unit) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength() = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        // Starting at -1 makes the first write always report.
        var percent = -1
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // The multiplication is done in Long, so large bodies don't overflow; 8192 of
                // 200000 bytes gives 4. An unknown length (-1) or an empty body reports 0 once.
                val now = if (total > 0) (written * 100 / total).toInt() else 0
                if (now != percent) onProgress(now.also { percent = it })
            }
        }
        // The flush pushes the last buffered bytes through the counter; without it those bytes and
        // the final percentage would stay in the buffer.
        counting.buffer().also { delegate.writeTo(it) }.flush()
    }
}
