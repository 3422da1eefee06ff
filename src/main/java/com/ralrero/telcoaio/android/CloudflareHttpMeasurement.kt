/*
 * Times one HTTP download or upload against a speed-test endpoint and turns it into a
 * CloudflareSample. measure builds the request and attaches a fresh WireTiming as its tag, and the
 * client's listener factory hands that same object to OkHttp to record event timestamps and sent
 * bytes. The response body is drained and counted, and Server-Timing headers give the server's
 * share of the wait. WireTiming.sample then combines these into latency, duration and throughput.
 */
package com.ralrero.telcoaio.android

import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink

internal class CloudflareHttpMeasurement(client: OkHttpClient, private val baseUrl: HttpUrl) {
    /**
     * Cache, redirects and retries are off so each call is one exchange the listener times. The
     * factory throws unless the request carries a WireTiming tag, so every request sent through
     * this client must set one.
     */
    private val http =
        client
            .newBuilder()
            .cache(null)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .eventListenerFactory { call ->
                checkNotNull(call.request().tag(WireTiming::class.java))
            }.build()

    /**
     * Upload needs a positive size, while a zero-byte download is allowed and yields zero speed.
     */
    suspend fun measure(upload: Boolean, bytes: Int): CloudflareSample {
        require(bytes >= 0)
        require(!upload || bytes > 0)
        val url = baseUrl
            .newBuilder()
            .addPathSegment(if (upload) "__up" else "__down")
            .apply { if (!upload) addQueryParameter("bytes", bytes.toString()) }
            .build()
        val recorder = WireTiming()
        val request =
            Request
                .Builder()
                .url(url)
                .header("Cache-Control", "no-store")
                .header("Accept-Encoding", "identity")
                .tag(WireTiming::class.java, recorder)
        if (upload) request.post(ZeroBody(bytes))
        return http.lookupFetch(request.build()) { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val received = consumeResponse(
                response,
                if (upload) MAX_CONTROL_RESPONSE_BYTES else bytes.toLong(),
            )
            // A short download, or an upload whose body did not fully send, is rejected instead of
            // yielding a skewed sample.
            if (
                (!upload && received != bytes.toLong()) ||
                (
                    upload &&
                        recorder.sentBytes != bytes.toLong()
                )
            ) {
                throw IOException("Incomplete speed test transfer")
            }
            // The body has been read to its end at this point, which lets responseBodyEnd record
            // its time before sample reads it.
            recorder.sample(upload, bytes, response.serverMilliseconds())
        }
    }

    private fun consumeResponse(response: Response, maximum: Long): Long {
        val body = response.body ?: throw IOException("Missing response body")
        // contentLength is -1 when unknown, which passes this check, so the running count in the
        // loop enforces the limit.
        val declaredLength = body.contentLength()
        if (declaredLength > maximum) throw IOException("Unexpected response length")
        val source = body.source()
        var total = 0L
        val scratch = Buffer()
        while (true) {
            val read = source.read(scratch, READ_BYTE_COUNT)
            if (read == -1L) break
            total += read
            if (total > maximum) throw IOException("Unexpected response length")
            // Bytes are dropped after counting, so memory holds at most one 32 KiB chunk.
            scratch.clear()
        }
        return total
    }

    /**
     * Prefers a single cfReqDur or cfRequestDuration entry above 0.01 ms, and otherwise sums all
     * cfSpeed entries; "cfSpeedA;dur=2, cfSpeedB;dur=3" gives 5.0. Entries without a valid
     * non-negative dur are skipped, and a sum at or below 0.01 returns 0.
     */
    private fun Response.serverMilliseconds(): Double {
        var sum = 0.0
        for (header in headers.values("Server-Timing")) {
            for (entry in header.split(',')) {
                val fields = entry.split(';').map(String::trim)
                val name = fields.first()
                val duration = fields
                    .drop(1)
                    .firstOrNull { it.startsWith("dur=", ignoreCase = true) }
                    ?.substringAfter('=')
                    ?.toDoubleOrNull()
                if (
                    duration == null ||
                    !duration.isFinite() ||
                    duration < 0
                ) {
                    continue
                }
                when {
                    fullDuration.matches(name) &&
                        duration > MINIMUM_SERVER_DURATION_MS -> return duration
                    name.startsWith("cfSpeed", ignoreCase = true) -> sum += duration
                }
            }
        }
        return sum.takeIf { it.isFinite() && it > MINIMUM_SERVER_DURATION_MS } ?: 0.0
    }

    /**
     * Streams bytes zeros from a shared 32 KiB array, and the declared contentLength matches the
     * count written.
     */
    private class ZeroBody(private val bytes: Int) : RequestBody() {
        override fun contentType() = binary

        override fun contentLength() = bytes.toLong()

        override fun writeTo(sink: BufferedSink) {
            var remaining = bytes
            while (remaining > 0) {
                val block = minOf(remaining, zeros.size)
                sink.write(zeros, 0, block)
                remaining -= block
            }
        }
    }

    /**
     * Timestamps are System.nanoTime values, and each stays null until its event fires.
     */
    private class WireTiming : EventListener() {
        private var start: Long? = null
        private var headersEnd: Long? = null
        private var bodyEnd: Long? = null
        var sentBytes = 0L
            private set

        override fun requestHeadersStart(call: Call) {
            start = System.nanoTime()
        }

        override fun requestBodyEnd(call: Call, byteCount: Long) {
            sentBytes = byteCount
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            headersEnd = System.nanoTime()
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            bodyEnd = System.nanoTime()
        }

        /**
         * Latency runs from request-headers start to response-headers end, minus server time and
         * floored at 0. Upload duration is that whole span because the body is sent inside it, and
         * download adds the span from headers to body end. 1,000,000 bytes in 100 ms gives
         * 1e6*8*1.005/100/1000 = 80.4 Mbps.
         */
        fun sample(upload: Boolean, bytes: Int, serverMs: Double): CloudflareSample {
            val begin = start ?: throw IOException("Missing request timing")
            val firstByte = headersEnd ?: throw IOException("Missing response header timing")
            val last = if (upload || bytes == 0) {
                firstByte
            } else {
                bodyEnd ?: throw IOException("Missing response end timing")
            }
            val rawDuration = (firstByte - begin).toDouble() / 1_000_000.0
            val bodySpan = (last - firstByte).toDouble() / 1_000_000.0
            if (rawDuration < 0 || bodySpan < 0) {
                throw IOException("Invalid response timing")
            }
            val latency = (rawDuration - serverMs).coerceAtLeast(0.0)
            val duration = if (upload) rawDuration else latency + bodySpan
            if (bytes > 0 && duration <= 0.0) {
                throw IOException("Unmeasurable transfer")
            }
            val speed =
                if (bytes == 0) {
                    0.0
                } else {
                    bytes * 8.0 * FRAMING_OVERHEAD / duration / 1000
                }
            return CloudflareSample(latency, duration, speed, begin, last)
        }
    }

    companion object {
        private const val FRAMING_OVERHEAD = 1.005
        private const val MINIMUM_SERVER_DURATION_MS = 0.01
        private const val MAX_CONTROL_RESPONSE_BYTES = 64L * 1024L
        private const val READ_BYTE_COUNT = 32L * 1024L
        private val fullDuration = Regex(
            "cfReq(?:uest)?Dur(?:ation)?",
            RegexOption.IGNORE_CASE,
        )

        private val binary = "application/octet-stream".toMediaType()
        private val zeros = ByteArray(32 * 1024)
    }
}
