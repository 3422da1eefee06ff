// Stand-in for Cloudflare's speed test endpoints (speed.cloudflare.com): GET __down?bytes=N sends N
// bytes, POST __up reads the body, both paced to a link of `mbps` and answering with a
// Server-Timing cfRequestDuration of the time the server spent outside the transfer.
package com.ralrero.telcoaio.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class SpeedStandIn(private val mbps: Double) : AutoCloseable {
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.executor = pool
        server.createContext("/__down") { exchange ->
            val begin = System.nanoTime()
            val bytes = Regex("bytes=(\\d+)").find(exchange.requestURI.rawQuery ?: "")?.groupValues?.get(1)?.toLong() ?: 0L
            exchange.responseHeaders.add("Server-Timing", "cfRequestDuration;dur=${(System.nanoTime() - begin) / 1e6}")
            exchange.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
            exchange.responseBody.use { out -> paced(bytes) { out.write(ByteArray(it)); it } }
        }
        server.createContext("/__up") { exchange ->
            val input = exchange.requestBody
            var total = 0L
            paced(Long.MAX_VALUE) { n -> input.read(ByteArray(n)).also { if (it > 0) total += it } }
            val begin = System.nanoTime()
            val body = "received $total".toByteArray()
            exchange.responseHeaders.add("Server-Timing", "cfRequestDuration;dur=${(System.nanoTime() - begin) / 1e6}")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    // Moves up to `limit` bytes in 8 KiB steps, sleeping so the rate stays at the link's.
    private fun paced(limit: Long, step: (Int) -> Int) {
        val start = System.nanoTime()
        var done = 0L
        while (done < limit) {
            val moved = step(minOf(8192L, limit - done).toInt())
            if (moved < 0) break
            done += moved
            val due = start + (done * 8_000 / mbps).toLong()
            (due - System.nanoTime()).takeIf { it > 0 }?.let { Thread.sleep(it / 1_000_000, (it % 1_000_000).toInt()) }
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdown()
    }
}
