/*
 * Resolves hosts and probes them by starting the system ping binary with single-echo, time-bounded
 * arguments, then parsing its combined output and exit code. route and mtr build on once by
 * raising the TTL hop by hop. route stops at the first hop that replies or reports unreachable.
 * mtr repeats that walk five times, merges each hop's samples across rounds and emits a snapshot
 * after every probe.
 */
package com.ralrero.telcoaio.android

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Host probes that run through the system resolver and the system ping binary.
 */
object DeviceProbe {
    suspend fun resolve(host: String): String = withContext(Dispatchers.IO) {
        val target = probeHost(host)
        val literal = Addressing.literal(target)
        // A literal address skips the resolver; otherwise the address returned by getByName is
        // passed to display.
        Addressing.display(literal ?: InetAddress.getByName(target).address)
    }

    /** Sends a single echo request via the system ping binary, optionally with a TTL. */
    suspend fun once(ip: String, ttl: Int? = null): Echo = withContext(Dispatchers.IO) {
        require(Addressing.literal(ip) != null)
        val v6 = ':' in ip
        val binary = if (v6 && java.io.File("/system/bin/ping6").canExecute()) "/system/bin/ping6"
                     else "/system/bin/ping"
        val args = buildList {
            add(binary)
            if (v6 && binary.endsWith("/ping")) add("-6")
            // Sends one echo (-c 1) with numeric output (-n), waits 1 s for a reply (-W 1) and
            // caps the whole run at 2 s (-w 2).
            addAll(listOf("-n", "-c", "1", "-W", "1", "-w", "2"))
            ttl?.let { addAll(listOf("-t", it.toString())) }
            add(ip)
        }
        val process = ProcessBuilder(args).redirectErrorStream(true).start()
        // Cancellation kills the process, which also ends the blocking readText, so the IO thread
        // is released.
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { process.destroyForcibly() }
            try {
                val result = try {
                    Result.success(
                        parseProbeEcho(process.inputStream.bufferedReader().use { it.readText() }, process.waitFor())
                    )
                } catch (e: Exception) {
                    Result.failure(e)
                }
                continuation.resumeWith(result)
            } finally {
                process.destroy()
            }
        }
    }

    suspend fun route(
        ip: String,
        emit: (List<RouteHop>) -> Unit,
    ): List<RouteHop> {
        val hops = mutableListOf<RouteHop>()
        for (ttl in 1..30) {
            val echo = once(ip, ttl)
            hops += RouteHop(ttl, echo)
            emit(hops.toList())
            // Destination reached or unreachable ends the walk; otherwise at most 30 hops are
            // probed.
            if (echo.kind == EchoKind.REPLY || echo.kind == EchoKind.UNREACHABLE) {
                return hops
            }
        }
        return hops
    }

    suspend fun mtr(ip: String, emit: (List<RouteHop>) -> Unit) {
        var accumulated = emptyList<RouteHop>()
        repeat(5) { round ->
            var current = accumulated
            for (ttl in 1..30) {
                currentCoroutineContext().ensureActive()
                val echo = once(ip, ttl)
                val previous = current.getOrNull(ttl - 1)
                val merged = RouteHop(
                    ttl,
                    if (echo.ip == null && previous != null) previous.echo else echo,
                    (previous?.samples ?: emptyList()) + echo,
                )
                current = if (previous == null) current + merged else current.toMutableList().also { hops -> hops[ttl - 1] = merged }
                val reached = echo.kind == EchoKind.REPLY || echo.kind == EchoKind.UNREACHABLE
                if (reached) {
                    // Drops hops from earlier rounds that lie beyond where the destination now
                    // answers.
                    current = current.take(ttl)
                }
                emit(current)
                if (reached) {
                    break
                }
            }
            // 500 ms pause between the five rounds, skipped after the last.
            if (round < 4) {
                delay(500)
            }
            accumulated = current
        }
    }
}
