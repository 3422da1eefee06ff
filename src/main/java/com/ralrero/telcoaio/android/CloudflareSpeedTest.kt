/*
 * Percentile with linear interpolation over an unsorted list, null when empty.
 */
package com.ralrero.telcoaio.android

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal fun speedPercentile(values: List<Double>, fraction: Double): Double? {
    if (values.isEmpty()) return null
    val ordered = values.sorted()
    // [10,20,30,40] at 0.5 gives rank 1.5, so 20 + 10*0.5 = 25.
    return (ordered.lastIndex * fraction).let { rank ->
        val lower = rank.toInt()
        val upper = ceil(rank).toInt()
        ordered[lower] + (ordered[upper] - ordered[lower]) * (rank - lower)
    }
}

/*
 * Runs a three-phase network speed test: an idle latency phase, then a download phase, then an
 * upload phase, each built on the injected measure function. Every network call goes through
 * request, which turns an absolute System.nanoTime deadline into a coroutine timeout and maps I/O
 * errors to an Attempt. The bandwidth phases walk the tiers in order and run latency probes
 * alongside each transfer to capture latency under load. Progress is pushed through emit, and each
 * phase ends with a final reading that is both emitted and returned.
 */
internal class CloudflareSpeedTest(
    private val tiers: List<SpeedTier>,
    private val idleCount: Int = 20,
    internal val limits: SpeedDeadlines = SpeedDeadlines(),
    private val measure: suspend (upload: Boolean, bytes: Int) -> CloudflareSample?,
) {
    /**
     * The phases run strictly one after another, and each phase gets its own deadline measured
     * from when that phase starts.
     */
    suspend fun run(emit: (SpeedReading) -> Unit): SpeedResult {
        val idle = idle(emit)
        val download = bandwidth(1, emit)
        val upload = bandwidth(2, emit)
        return SpeedResult(idle, download, upload)
    }

    private suspend fun idle(emit: (SpeedReading) -> Unit): SpeedReading {
        val start = System.nanoTime()
        val deadline = deadline(start, limits.idleMs)
        emit(SpeedReading(0))
        // The result of this first request is discarded, so it never appears among the idleCount
        // latency samples.
        request(false, 0, minOf(deadline, deadline(start, limits.probeMs)))
        val latency = mutableListOf<Double?>()
        var timedOut = false
        var failures = 0
        for (index in 0 until idleCount) {
            if (System.nanoTime() >= deadline) {
                timedOut = true
                break
            }
            val attempt = request(false, 0, minOf(deadline, deadline(System.nanoTime(), limits.probeMs)))
            val sample = attempt.sample?.latencyMs
            latency += sample
            timedOut = timedOut || attempt.timedOut
            // Failures counts consecutive null samples, and any success resets it to zero, so only
            // three failures in a row stop the loop early.
            failures = if (sample == null) failures + 1 else 0
            // The progress fraction is index + 1 over idleCount; for example, index 4 of 20 gives
            // 0.25.
            emit(SpeedReading(0, null, latency.toList(), (index + 1) / idleCount.toDouble(), elapsed(start), false, timedOut))
            if (failures >= 3) break
        }
        return SpeedReading(0, null, latency.toList(), 1.0, elapsed(start), true, timedOut).also(emit)
    }

    private suspend fun bandwidth(stage: Int, emit: (SpeedReading) -> Unit): SpeedReading {
        val upload = stage == 2
        val start = System.nanoTime()
        val deadline = deadline(start, limits.directionMs)
        val mainSpeeds = mutableListOf<Double>()
        val fallbackSpeeds = mutableListOf<Double>()
        val latency = mutableListOf<Double?>()
        val totalRequests = tiers.sumOf { it.count }
        var completed = 0
        var fatalFailures = 0
        var timedOut = false
        emit(SpeedReading(stage))
        outer@ for (tier in tiers) {
            val size = tier.bytes
            val durations = mutableListOf<Double>()
            val pending = mutableListOf<Double?>()
            for (round in 0 until tier.count) {
                currentCoroutineContext().ensureActive()
                if (System.nanoTime() >= deadline) {
                    timedOut = true
                    break
                }
                // The timeout for each transfer comes from the slowest earlier transfer in this
                // tier. A slowest transfer of 800 ms gives 3200, which is raised to 5000. A
                // slowest transfer of 2000 ms gives 8000. Both results are then capped at
                // transferMs, and the first round simply uses transferMs.
                val timeoutMs = durations.maxOrNull()?.let { slowest ->
                    minOf(limits.transferMs, maxOf(5_000L, ceil(slowest * 4).toLong()))
                } ?: limits.transferMs
                val attemptDeadline = minOf(deadline, deadline(System.nanoTime(), timeoutMs))
                // Latency probes still wanted before three successful ones are collected
                val needed = 3 - latency.count { it != null } - pending.count { it != null }
                val (attempt, probes) = measureUnderLoad(upload, size, attemptDeadline, needed)
                completed += 1
                // Only timeouts increase fatalFailures, and any successful sample resets it. A
                // plain IOException does neither, so two timeouts without a success between them
                // stop the tier.
                if (attempt.timedOut) {
                    fatalFailures += 1
                    timedOut = true
                }
                attempt.sample?.also { sample ->
                    durations += sample.durationMs
                    // Transfers shorter than 10 ms are left out of the main speeds. Upload
                    // transfers of at least 250 ms also feed a fallback list.
                    if (sample.durationMs >= 10) mainSpeeds += sample.mbps
                    if (upload && sample.durationMs >= 250) fallbackSpeeds += sample.mbps
                    pending += probes
                    fatalFailures = 0
                }
                // The last request skips this progress emit because the final reading is emitted
                // after the loop.
                if (completed < totalRequests) {
                    emit(SpeedReading(stage, bandwidthRate(fallbackSpeeds, mainSpeeds), latency.takeLast(20), completed.toDouble() / totalRequests, elapsed(start), false, timedOut))
                }
                if (fatalFailures >= 2) break
            }
            val fastest = durations.minOrNull()
            if (fastest == null) {
                // A tier with no successful transfer ends the whole phase. The exception is a
                // single-request tier that stopped short of both the failure limit and the
                // deadline; that tier is skipped and the next one is tried.
                if (tier.count == 1 && fatalFailures < 2 && System.nanoTime() < deadline) continue@outer
                break@outer
            }
            // Probes only count when every transfer of this tier took at least 250 ms
            if (fastest >= 250) latency += pending
            // Once even the fastest transfer in a tier takes a full second, no later tiers are
            // attempted.
            if (fatalFailures >= 2 || fastest >= 1_000) break
        }
        return SpeedReading(stage, bandwidthRate(fallbackSpeeds, mainSpeeds), latency.takeLast(20), 1.0, elapsed(start), true, timedOut).also(emit)
    }

    /**
     * The fallback list is used only when it holds at least three speeds; with two, the result is
     * the 90th percentile of the main list.
     */
    private fun bandwidthRate(fallback: List<Double>, main: List<Double>): Double? =
        speedPercentile(if (fallback.size >= 3) fallback else main, 0.9)

    internal data class Attempt(
        val sample: CloudflareSample? = null,
        val timedOut: Boolean = false,
    )

    private data class Probe(
        val start: Long,
        val end: Long,
        val latencyMs: Double?,
    )

    private suspend fun measureUnderLoad(
        upload: Boolean,
        bytes: Int,
        deadline: Long,
        count: Int,
    ): Pair<Attempt, List<Double?>> = coroutineScope {
        val probes = mutableListOf<Probe>()
        // Probes begin 100 ms after the transfer starts. They slow to one every 400 ms once count
        // probes have succeeded or three probes have been recorded. A count of zero or less
        // therefore means the slow pace from the start.
        val probing = launch {
            delay(100)
            var successes = 0
            while (System.nanoTime() < deadline) {
                val start = System.nanoTime()
                val probe = request(false, 0, minOf(deadline, deadline(start, limits.probeMs)))
                probes += Probe(probe.sample?.startNanos ?: start, probe.sample?.endNanos ?: System.nanoTime(), probe.sample?.latencyMs)
                if (probe.sample != null) successes += 1
                delay(if (successes >= count || probes.size >= 3) 400 else 100)
            }
        }
        val attempt = try {
            request(upload, bytes, deadline)
        } finally {
            // The finally block cancels and joins the probe job even when the transfer throws or
            // is cancelled, so the job never outlives this call.
            probing.cancelAndJoin()
        }
        val sample = attempt.sample
        // Keep only probes that ran entirely within the transfer
        val underLoad = sample?.let { transfer ->
            probes.filter { it.start >= transfer.startNanos && it.end <= transfer.endNanos }.map(Probe::latencyMs)
        } ?: emptyList()
        attempt to underLoad
    }

    internal suspend fun request(
        upload: Boolean,
        bytes: Int,
        deadline: Long,
    ): Attempt {
        currentCoroutineContext().ensureActive()
        val remainingNanos = deadline - System.nanoTime()
        if (remainingNanos <= 0) return Attempt(timedOut = true)
        // This is ceiling division. For example, 1,500,001 ns becomes 2 ms, so while time remains
        // the timeout never rounds down to zero.
        val timeoutMillis = (remainingNanos + 999_999L) / 1_000_000L
        return withTimeoutOrNull(timeoutMillis) {
            try {
                val sample = measure(upload, bytes)
                // A sample that finishes at or after the deadline is reported as a timeout and
                // discarded.
                if (System.nanoTime() >= deadline) Attempt(timedOut = true) else Attempt(sample = sample)
            } catch (_: InterruptedIOException) {
                // If the coroutine itself was cancelled, this call rethrows the cancellation
                // instead of turning it into an Attempt.
                currentCoroutineContext().ensureActive()
                Attempt(timedOut = true)
            } catch (_: IOException) {
                currentCoroutineContext().ensureActive()
                Attempt()
            }
        } ?: Attempt(timedOut = true)
    }

    internal fun deadline(start: Long, milliseconds: Long): Long =
        start + TimeUnit.MILLISECONDS.toNanos(milliseconds)

    private fun elapsed(start: Long) =
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
}
