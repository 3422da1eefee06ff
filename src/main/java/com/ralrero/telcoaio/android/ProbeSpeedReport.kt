/*
 * Shows a speed probe's live progress as a caption and a bar, and builds a multi-line plain-text
 * report from per-stage readings and an optional final result. Both use stageTitle to turn a stage
 * number into a title string. The report lists the idle baseline, the throughput per stage,
 * quality and completion notes, the phase durations, and then latency statistics for each stage.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.os.SystemClock
import android.text.format.DateUtils
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Stage 1 maps to download and 2 to upload; 0 and any other number fall back to the idle title.
 */
private fun stageTitle(stage: Int): Int = when (stage) {
    1 -> R.string.probe_down
    2 -> R.string.probe_up
    else -> R.string.probe_idle
}

@Composable
fun SpeedProgress(reading: SpeedReading?, startedAt: Long) {
    // Ticks once per second with the whole seconds elapsed since startedAt.
    val elapsed by produceState(0L, startedAt) {
        while (true) {
            // coerceAtLeast(0) stops a future startedAt from showing negative time, and integer
            // division truncates, so 2999 ms shows as 2 seconds.
            value = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0) / 1000
            delay(1000)
        }
    }
    // A null reading or progress shows 0%, and out-of-range values are clamped, so 1.3 shows as
    // 100%.
    val progress = reading?.progress?.toFloat()?.coerceIn(0f, 1f) ?: 0f
    Text(
        stringResource(
            R.string.speed_progress,
            stringResource(stageTitle(reading?.stage ?: 0)),
            (progress * 100).roundToInt(),
            DateUtils.formatElapsedTime(elapsed),
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
}

fun speedReport(
    ctx: Context,
    profile: SpeedProfile,
    readings: Map<Int, SpeedReading>,
    result: SpeedResult? = null,
): String {
    // The first configured locale formats numbers, so decimal separators follow the user's
    // settings.
    val locale = ctx.resources.configuration.locales[0]
    fun speedVal(value: Double?, unit: String) =
        value?.let { "%.1f %s".format(locale, it, unit) } ?: "—"

    fun speedRow(resId: Int, value: String) =
        "${ctx.getString(resId)}  $value"

    // Dividing by 1000.0 keeps the fraction, so 1500 ms becomes 1.5 seconds before formatting.
    fun speedSec(ms: Long) = ctx.getString(R.string.speed_seconds, ms / 1000.0)

    val parts = mutableListOf(
        ctx.getString(if (profile == SpeedProfile.QUICK) R.string.speed_quick else R.string.speed_full),
    )
    // Key 0 holds the idle baseline, and its row is always added, showing a dash when the baseline
    // is absent.
    val baseline = readings[0]
    parts.add(speedRow(R.string.probe_idle, speedVal(baseline?.medianMs, "ms")))
    // Only stages 1 and 2 are covered here, and a missing stage is skipped; its latency row
    // appears only after the reading is finished.
    for (stage in 1 until 3) {
        val reading = readings[stage] ?: continue
        parts.add(speedRow(stageTitle(stage), speedVal(reading.rate, "Mbps")))
        if (reading.finished) {
            parts.add(
                speedRow(
                    if (stage == 1) R.string.speed_down_latency else R.string.speed_up_latency,
                    speedVal(reading.medianMs, "ms"),
                ),
            )
        }
    }
    if (result != null) {
        val quality = result.quality
        if (quality != null) {
            parts.add(
                speedRow(
                    when (quality.direction) {
                        1 -> R.string.speed_down_increase
                        2 -> R.string.speed_up_increase
                        else -> R.string.speed_increase
                    },
                    "+" + speedVal(quality.increaseMs, "ms"),
                ),
            )
            parts.add(speedRow(R.string.probe_bloat, quality.grade))
        } else if (result.hasThroughput) {
            parts.add(ctx.getString(R.string.speed_insufficient))
        }
        // A timeout note takes precedence; otherwise the partial note appears when either rate is
        // missing.
        if (result.timedOut) parts.add(ctx.getString(R.string.speed_timeout))
        else if (result.download.rate == null || result.upload.rate == null) {
            parts.add(ctx.getString(R.string.speed_partial))
        }
        val phases = listOf(result.idle, result.download, result.upload)
        // Total time is the sum of the three phases, so 2000, 10000 and 10000 ms give 22 seconds.
        parts.add(speedRow(R.string.speed_duration, speedSec(phases.sumOf { it.elapsedMs })))
        parts.add(
            ctx.getString(
                R.string.speed_duration_phases,
                speedSec(phases[0].elapsedMs),
                speedSec(phases[1].elapsedMs),
                speedSec(phases[2].elapsedMs),
            ),
        )
    }
    // Every map entry is visited in the map's iteration order, including idle and any other key.
    readings.forEach { (stage, reading) ->
        if (reading.latency.isNotEmpty()) {
            // The isNotEmpty check keeps the loss division away from zero; 10 requests with 2
            // nulls give 20% loss.
            val latency = reading.latency.filterNotNull()
            // Share of requests that produced no latency sample, in percent.
            val loss = (reading.latency.size - latency.size) * 100.0 / reading.latency.size
            parts.add("")
            parts.add(ctx.getString(stageTitle(stage)))
            parts.add(
                speedRow(
                    R.string.probe_range,
                    listOf(latency.minOrNull(), latency.takeIf { it.isNotEmpty() }?.average(), latency.maxOrNull())
                        .joinToString(" / ") { speedVal(it, "ms") },
                ),
            )
            parts.add(
                "${speedRow(R.string.probe_jitter, speedVal(pingJitter(latency), "ms"))} · " +
                    speedRow(R.string.probe_request_loss, speedVal(loss, "%")),
            )
        }
    }
    return parts.joinToString("\n")
}
