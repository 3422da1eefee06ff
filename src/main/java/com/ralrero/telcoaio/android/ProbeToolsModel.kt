/*
 * Runs one network probe at a time in the view model's coroutine scope and publishes its progress
 * as Compose state for the UI to read. The probe can be a local ping, a remote global ping, a
 * speed test, or mtr/traceroute with optional hop geolocation. start resets all state, captures
 * the current generation as its epoch, and launches a coroutine that writes samples, hops, report
 * and error as results arrive. stop and reset bump the generation and cancel the job. The
 * coroutine checks its epoch before recording, setting error or clearing running, so a superseded
 * run cannot overwrite a newer one.
 */
package com.ralrero.telcoaio.android

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State + work for the probe tools. Cancels on stop and invalidates its epoch
 * on reset so a late reply can never touch a newer run.
 */
class ProbeToolsModel(app: Application) : AndroidViewModel(app) {
    /**
     * Fetched through getApplication on every access rather than stored.
     */
    private val ctx: Application get() = getApplication()
    private fun localize(id: Int) = ctx.getString(id)
    internal var remote = ProbeRemote()
    private var job: Job? = null
    /**
     * Bumped by reset and stop; a run keeps the value it started with as its epoch and treats any
     * mismatch as "superseded".
     */
    private var generation = 0

    /**
     * The ping loop trims samples to the newest 600, while sent counts every attempt, so sent can
     * exceed samples.size on long runs.
     */
    var samples by mutableStateOf<List<Echo>>(emptyList()); private set
    var sent by mutableIntStateOf(0); private set
    var hops by mutableStateOf<List<RouteHop>>(emptyList()); private set
    var report by mutableStateOf(""); private set
    var error by mutableStateOf(""); private set
    var running by mutableStateOf(false); private set
    var destination by mutableStateOf(""); private set
    var speedPhase by mutableStateOf<SpeedReading?>(null); private set
    /**
     * Taken from the monotonic elapsedRealtime clock; reset does not clear it.
     */
    var startedAt by mutableLongStateOf(0); private set

    /**
     * The generation is bumped before cancelling, so code that still runs after cancel sees a
     * mismatched epoch and leaves state alone.
     */
    fun reset() {
        generation += 1
        job?.cancel()
        running = false
        error = ""
        samples = emptyList()
        sent = 0
        hops = emptyList()
        report = ""
        destination = ""
        speedPhase = null
    }

    /**
     * Does nothing unless a run is active. A partial report is passed to record with the
     * cancellation text appended; an empty report records nothing.
     */
    fun stop(record: (String, String) -> Unit) {
        if (!running) return
        generation += 1
        job?.cancel()
        running = false
        error = localize(R.string.cancelled)
        if (report.isNotEmpty()) record(destination, "$report\n$error")
    }

    fun start(
        tool: String,
        raw: String,
        mode: Int,
        locate: Boolean,
        speedProfile: SpeedProfile,
        record: (String, String) -> Unit,
    ) {
        reset()
        // Read after reset has bumped the generation, so this run owns the new value.
        val epoch = generation
        // The speed test always targets a fixed host and ignores raw.
        destination = if (tool == "speed_test") "speed.cloudflare.com" else raw.trim()
        running = true
        startedAt = SystemClock.elapsedRealtime()
        job = viewModelScope.launch {
            try {
                // The tool lookup ignores case and yields null when no Tool entry matches.
                AndroidAnalytics.events.measure(Tool.entries.find { it.name.equals(tool, true) }) {
                when (tool) {
                    "ping" -> {
                        val target = DeviceProbe.resolve(destination)
                        val began = SystemClock.elapsedRealtime()
                        while (true) {
                            val tick = SystemClock.elapsedRealtime()
                            // takeLast keeps the newest 600 samples and drops the oldest.
                            samples = (samples + DeviceProbe.once(target)).takeLast(600)
                            sent += 1
                            report = pingReport(target)
                            // Mode 0 stops after 5 sends. Mode 1 stops once the next tick would
                            // reach 120 s: at 119000 ms elapsed, 119000 + 1000 hits the limit. Any
                            // other mode loops until cancelled.
                            if (mode == 0 && sent >= 5) break
                            if (mode == 1 && tick - began + 1000 >= 120_000L) break
                            // Keeps a one-second cadence. A probe that took 300 ms waits 700 ms,
                            // and one that took over a second waits 0.
                            delay((1_000 - (SystemClock.elapsedRealtime() - tick))
                                .coerceAtLeast(0))
                            if (!isActive) break
                        }
                    }
                    "global_ping" -> remote.global(destination) {
                        // An empty update keeps the previous report instead of blanking it.
                        if (it.isEmpty()) return@global
                        report = it.joinToString("\n\n") { row ->
                            val status = when (row.status) {
                                "offline" -> localize(R.string.probe_offline)
                                "finished" -> localize(R.string.probe_finished)
                                "in-progress" -> localize(R.string.probe_pending)
                                "failed" -> localize(R.string.probe_failed)
                                else -> row.status
                            }
                            "${row.site}  ·  $status\n${row.ip}\n" +
                                "${localize(R.string.probe_range)}  ${ms(row.min)} / ${ms(row.avg)} / ${ms(row.max)}\n" +
                                "${localize(R.string.probe_loss)}  ${row.loss?.let { "${number(it)}%" } ?: "—"}"
                        }
                    }
                    "speed_test" -> {
                        // Keyed by stage, so each stage keeps only its latest reading and the
                        // report lists stages in order.
                        val readings = sortedMapOf<Int, SpeedReading>()
                        val result = remote.speed(speedProfile) { reading ->
                            if (epoch != generation) return@speed
                            speedPhase = reading
                            readings[reading.stage] = reading
                            // The live report appears only once some stage has a successful sample
                            // or a rate.
                            if (readings.values.any { it.successfulSamples > 0 || it.rate != null }) {
                                report = speedReport(ctx, speedProfile, readings)
                            }
                        }
                        // The speed call suspends, so the epoch is checked again before the final
                        // report is written.
                        if (epoch != generation) return@measure
                        report = speedReport(
                            ctx,
                            speedProfile,
                            mapOf(0 to result.idle, 1 to result.download, 2 to result.upload),
                            result,
                        )
                        // Thrown after the final report is written, so the catch sets error and
                        // the record step at the end is skipped.
                        if (!result.hasThroughput) throw InputError(R.string.speed_no_rate)
                    }
                    "mtr", "traceroute" -> {
                        val target = DeviceProbe.resolve(destination)
                        // Used as the progress callback for both tools and for each geolocation
                        // update.
                        fun show(list: List<RouteHop>) {
                            hops = list
                            report = "$destination ($target)\n" +
                                list.joinToString("\n") { hopLine(it) }
                        }
                        if (tool == "mtr") {
                            // mtr returns straight away and never runs the geolocation pass.
                            DeviceProbe.mtr(target, ::show)
                            return@measure
                        }
                        DeviceProbe.route(target, ::show)
                        if (!locate) return@measure
                        // Failed lookups are cached as null, so an IP that repeats across hops is
                        // queried at most once.
                        val cache = linkedMapOf<String, ProbePlace?>()
                        // Iterate a snapshot: show() replaces hops as places arrive.
                        for (hop in hops.toList()) {
                            val ip = hop.echo.ip ?: continue
                            if (!publicProbeIp(ip)) continue
                            if (ip !in cache) {
                                cache[ip] = try {
                                    remote.geo(ip)
                                } catch (_: IOException) {
                                    null
                                }
                                // The pause follows only fresh lookups, which spaces out requests
                                // to the geo service.
                                delay(350)
                            }
                            // Match by TTL rather than by position in the list.
                            show(hops.map { if (it.ttl == hop.ttl) it.copy(place = cache[ip]) else it })
                        }
                        // The note is appended only when no hop received a place.
                        if (hops.none { it.place != null }) {
                            report += "\n${localize(R.string.probe_no_geo)}"
                        }
                    }
                    else -> return@measure
                }
                }
                // Only the current run records, and only when it produced text.
                if (epoch == generation && report.isNotBlank()) record(destination, report)
            } catch (cancel: CancellationException) {
                // Rethrown so cancellation propagates instead of being shown as a network error.
                throw cancel
            } catch (failure: Exception) {
                if (epoch == generation) {
                    // InputError carries its own string resource; any other failure is formatted
                    // into the generic network error with its message.
                    error = if (failure is InputError) localize(failure.resource)
                        else ctx.getString(R.string.network_error, failure.localizedMessage ?: "")
                }
            } finally {
                // A superseded run leaves running alone, because it now belongs to the newer run.
                if (epoch == generation) running = false
            }
        }
    }

    /**
     * With no samples, stats is just the echo's time. Otherwise it shows replies/total, loss and
     * min/mean/max. For example, 10 samples with 8 carrying an IP give "8/10" and 20% loss.
     */
    private fun hopLine(hop: RouteHop): String {
        val head = when (hop.echo.kind) {
            EchoKind.REPLY -> localize(R.string.probe_destination)
            EchoKind.TIMEOUT -> localize(R.string.probe_no_reply)
            EchoKind.UNREACHABLE -> localize(R.string.probe_unreachable)
            EchoKind.HOP -> "TTL"
        }
        val stats = if (hop.samples.isEmpty()) ms(hop.echo.ms) else hop.samples.mapNotNull { it.ms }.let { times ->
            "${hop.samples.count { it.ip != null }}/${hop.samples.size}  ·  " +
                "${localize(R.string.probe_loss)} ${number((hop.samples.size - hop.samples.count { it.ip != null }) * 100.0 / hop.samples.size)}%  ·  " +
                "${localize(R.string.probe_range)} ${listOf(times.minOrNull(), mean(times), times.maxOrNull()).joinToString("/") { ms(it) }}"
        }
        // Empty when the hop has no place, so no separator is printed.
        val where = hop.place?.let { "  ·  ${it.name} (${number(it.lat)}, ${number(it.lon)})" } ?: ""
        return "${hop.ttl}.  ${hop.echo.ip ?: "*"}  ·  $head  ·  $stats$where"
    }

    private fun pingReport(target: String): String {
        val replies = samples.filter { it.kind == EchoKind.REPLY }
        val times = replies.mapNotNull { it.ms }
        val average = mean(times)
        val jitter = pingJitter(times)
        // Loss counts every sample without a timed reply: 5 samples with 4 timed replies give 20%.
        // samples is never empty here, because the loop appends before calling.
        val loss = (samples.size - times.size) * 100.0 / samples.size
        val header = "$destination ($target)\n" +
            ctx.getString(R.string.probe_sample_count, sent, samples.size, times.size) +
            "\n${localize(R.string.probe_loss)}  ${number(loss)}%  ·  " +
            "${localize(R.string.probe_quality)}  ${quality(average, jitter, loss)}\n" +
            "${localize(R.string.probe_range)}  ${times.minOrNull().let(::ms)} / ${average.let(::ms)} / ${times.maxOrNull().let(::ms)}\n" +
            "P50 / P95 / P99  ${listOf(50, 95, 99).joinToString(" / ") { percentile(times, it).let(::ms) }}\n" +
            "${localize(R.string.probe_jitter)}  ${jitter.let(::ms)}"
        // Lines are numbered by absolute send index. With sent = 100 and 60 samples shown, the
        // first line is #41.
        val tail = samples.takeLast(60).mapIndexed { i, echo ->
            val text = when (echo.kind) {
                EchoKind.REPLY -> echo.ms.let(::ms)
                EchoKind.TIMEOUT -> localize(R.string.probe_no_reply)
                EchoKind.UNREACHABLE -> localize(R.string.probe_unreachable)
                EchoKind.HOP -> "TTL"
            }
            "#${sent - samples.takeLast(60).size + i + 1}  ${echo.ip ?: "—"}  $text"
        }.joinToString("\n")
        return "$header\n\n$tail"
    }
}
