/*
 * Renders one network probe tool (ping, global ping, traceroute, mtr or speed test) as a Compose
 * form backed by a per-tool ProbeToolsModel taken from the activity's ViewModelProvider, so a run
 * outlives recomposition and configuration changes. Target, ping mode, speed profile and geo
 * flag live in saveable state and are handed to model.start when Run is pressed, while editing
 * inputs calls model.reset. Results come back through the model's running, error, samples, report
 * and hops fields, which drive a progress bar, a latency chart, the report output and a route map.
 * Stopping the activity or leaving the screen, except for a configuration change, stops the run
 * with the current recorder from LocalRecordDiagnostic.
 */
package com.ralrero.telcoaio.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import java.util.Locale

@Composable
fun ProbeToolsScreen(tool: String, initialTarget: String = "", recentTargets: List<String> = emptyList()) {
    // Everything remembered inside is dropped and rebuilt when tool changes, so one tool's target,
    // menu or flags never carry over to another.
    key(tool) {
        val host = LocalActivity.current as ComponentActivity
        val context = LocalContext.current
        // The store key is "probe-" plus the tool, for example "probe-ping", so each tool keeps
        // its own model instance in the host activity.
        val model: ProbeToolsModel = remember(host, tool) {
            ViewModelProvider(host).get("probe-" + tool, ProbeToolsModel::class.java)
        }
        // The lifecycle observer and onDispose are created once, so they read this holder to reach
        // the recorder from the latest composition rather than the first one.
        val recordLatest = rememberUpdatedState(LocalRecordDiagnostic.current)
        // A new tool or initialTarget replaces the saved text, and a blank initialTarget falls
        // back to the destination the model last used.
        var target by rememberSaveable(tool, initialTarget) {
            mutableStateOf(initialTarget.ifBlank { model.destination })
        }
        // Index 0 to 2 into the labels list of the ping menu, passed to model.start unchanged.
        var pingMode by rememberSaveable { mutableIntStateOf(0) }
        var speedProfile by rememberSaveable { mutableStateOf(SpeedProfile.QUICK) }
        var geo by rememberSaveable { mutableStateOf(false) }
        // These use plain remember, so an open menu or the browser message is cleared by a
        // configuration change.
        var menu by remember { mutableStateOf(false) }
        var browserMissing by remember { mutableStateOf(false) }
        // Opening the screen on another target drops the old result, e.g. destination "a.com" and
        // initialTarget "b.com" while idle, but a running probe is never reset.
        LaunchedEffect(initialTarget) {
            if (initialTarget.isNotBlank() && model.destination.isNotBlank() && initialTarget != model.destination && !model.running) {
                model.reset()
            }
        }
        // ON_STOP stops the run when the activity really goes to the background, and onDispose
        // does the same when this composition leaves, unless the activity is only being recreated
        // and the model keeps running for the new composition.
        DisposableEffect(host, model) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP && !host.isChangingConfigurations) {
                    model.stop(recordLatest.value)
                }
            }
            host.lifecycle.addObserver(observer)
            onDispose {
                host.lifecycle.removeObserver(observer)
                if (!host.isChangingConfigurations) model.stop(recordLatest.value)
            }
        }
        // Any tool not listed, speed_test included, gets the speed note.
        val note = when (tool) {
            "global_ping" -> R.string.probe_global_note
            "traceroute" -> R.string.probe_trace_note
            "mtr" -> R.string.probe_mtr_note
            "ping" -> R.string.probe_ping_note
            else -> R.string.probe_speed_note
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (tool == "speed_test") {
                val quickLabel = stringResource(R.string.speed_quick)
                val fullLabel = stringResource(R.string.speed_full)
                // Changing profile is blocked during a run and resets the model so old speed
                // results are not shown under the new profile.
                Choice(stringResource(R.string.speed_profile), if (speedProfile == SpeedProfile.QUICK) quickLabel else fullLabel, listOf(quickLabel, fullLabel), !model.running) {
                    speedProfile = if (it == quickLabel) SpeedProfile.QUICK else SpeedProfile.FULL
                    model.reset()
                }
                // The speed note is a format string whose number argument depends on the chosen
                // profile.
                Text(stringResource(note, if (speedProfile == SpeedProfile.QUICK) 12.2 else 166.6), style = MaterialTheme.typography.bodyMedium)
            } else {
                Text(stringResource(note), style = MaterialTheme.typography.bodyMedium)
                // Every edit resets the model, so results on screen always belong to the typed
                // target or to none.
                OutlinedTextField(target, { target = it; model.reset() }, Modifier.fillMaxWidth(), enabled = !model.running, label = { Text("Target") }, placeholder = { Text("example.com") }, singleLine = true)
            }
            // Duplicates, blanks and the current target are dropped and at most five remain, e.g.
            // ["a","b","a",""] with target "b" gives ["a"].
            val recent = recentTargets.distinct().filter { it != target && it.isNotBlank() }.take(5)
            if (tool != "speed_test" && recent.isNotEmpty()) {
                Choice(stringResource(R.string.recent_targets), "…", recent, !model.running) { target = it; model.reset() }
            }
            if (tool == "ping") {
                val labels = listOf(R.string.probe_five, R.string.probe_two_min, R.string.probe_continuous)
                Box {
                    OutlinedButton({ menu = true }, enabled = !model.running) {
                        Text(stringResource(labels[pingMode]) + "  ▾")
                    }
                    DropdownMenu(menu, { menu = false }) {
                        labels.forEachIndexed { index, label ->
                            DropdownMenuItem({ Text(stringResource(label)) }, {
                                pingMode = index
                                menu = false
                            })
                        }
                    }
                }
            }
            if (tool == "traceroute") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(geo, { geo = it }, enabled = !model.running)
                    Text(stringResource(R.string.probe_geo))
                }
            }
            // Kept enabled while running so Cancel always works, and speed test needs no target to
            // start.
            Button({ if (model.running) model.stop(recordLatest.value) else model.start(tool, target, pingMode, geo, speedProfile, recordLatest.value) }, enabled = model.running || target.isNotBlank() || tool == "speed_test") {
                Text(stringResource(if (model.running) R.string.cancel else R.string.run))
            }
            // Speed test shows phase-based progress from the start time, other tools an
            // indeterminate bar.
            if (model.running) if (tool == "speed_test") SpeedProgress(model.speedPhase, model.startedAt) else LinearProgressIndicator(Modifier.fillMaxWidth())
            if (model.error.isNotEmpty()) Text(model.error, color = MaterialTheme.colorScheme.error)
            if (model.samples.isNotEmpty()) {
                Text(stringResource(R.string.probe_chart), style = MaterialTheme.typography.titleSmall)
                // Only the newest 60 samples are charted.
                val charted = model.samples.takeLast(60)
                val line = MaterialTheme.colorScheme.primary
                val lost = MaterialTheme.colorScheme.error
                val axis = MaterialTheme.colorScheme.outlineVariant
                Canvas(Modifier.fillMaxWidth().height(80.dp)) {
                    drawLine(axis, Offset(0f, size.height - 2f), Offset(size.width, size.height - 2f))
                    // The largest reply time scales the y axis, floored at 0.1 to avoid dividing
                    // by zero, and 1.0 when every sample was lost.
                    val max = charted.mapNotNull { it.ms }.maxOrNull()?.coerceAtLeast(0.1) ?: 1.0
                    var previous: Offset? = null
                    charted.forEachIndexed { index, echo ->
                        val x = 3f + (size.width - 6f) * index / (charted.size - 1).coerceAtLeast(1)
                        // The y axis is inverted: a reply equal to max lands 3 px from the top, 0
                        // ms at the bottom, and a lost sample (null ms) gets no point.
                        val point = echo.ms?.let { Offset(x, 3f + (size.height - 6f) * (1 - it / max).toFloat()) }
                        if (point != null) {
                            previous?.let { drawLine(line, it, point, 2.dp.toPx()) }
                            drawCircle(line, 2.dp.toPx(), point)
                        } else {
                            // A lost sample is drawn as an error-coloured dot on the baseline.
                            drawCircle(lost, 2.dp.toPx(), Offset(x, size.height - 3f))
                        }
                        // After a loss previous becomes null, so the line breaks instead of
                        // bridging the gap.
                        previous = point
                    }
                }
            }
            if (model.report.isNotBlank()) {
                // While running, this sends the current destination and partial report to the
                // recorder by hand.
                if (model.running) OutlinedButton(onClick = { recordLatest.value(model.destination, model.report) }) { Text("Record") }
                DiagnosticOutput(model.destination, model.report)
            }
            // Only hops with a known place appear on the map and in the link list.
            val hopsWithLocation = model.hops.filter { it.place != null }
            if (hopsWithLocation.isNotEmpty()) {
                ProbeRouteMap(hopsWithLocation)
                hopsWithLocation.forEach { hop ->
                    val place = hop.place!!
                    TextButton({
                        // Opens the OpenStreetMap site centred on the hop with a marker, at zoom
                        // 8.
                        val mapUri = Uri.parse("https://www.openstreetmap.org/?mlat=${place.lat}&mlon=${place.lon}#map=8/${place.lat}/${place.lon}")
                        // With no app to handle the link, the flag shows a message that stays
                        // until this composition is rebuilt.
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, mapUri)) } catch (_: ActivityNotFoundException) { browserMissing = true }
                    }) { Text("${hop.ttl} · ${place.name}  ↗") }
                }
            }
            if (browserMissing) Text(stringResource(R.string.unavailable_browser))
        }
    }
}

/**
 * Null or non-finite values print as a dash, others with two decimals in the default locale, so
 * the separator may be a comma.
 */
internal fun number(value: Double?) = if (value == null || !value.isFinite()) "—" else String.format(Locale.getDefault(), "%.2f", value)
internal fun ms(value: Double?) = if (value == null || !value.isFinite()) "—" else number(value) + " ms"
/**
 * Returns null for an empty list instead of NaN.
 */
internal fun mean(values: List<Double>) = if (values.isEmpty()) null else values.average()
/**
 * Loss of 10, 5 or 2 or more, or no average, gives F, D or C outright, otherwise points pick the
 * grade, e.g. avg 45 ms, jitter 6 ms, loss 0 scores 1 + 1 + 0 = 2, giving "B".
 */
internal fun quality(avg: Double?, jitter: Double?, loss: Double): String {
    if (loss >= 10 || avg == null) return "F"
    if (loss >= 5) return "D"
    if (loss >= 2) return "C"
    // One point for each of 30, 60 and 120 ms that the average reaches.
    val latencyPoints = listOf(30, 60, 120).count { avg >= it }
    // Missing jitter counts as 0, adding no points.
    val jitterPoints = listOf(5, 15, 30).count { (jitter ?: 0.0) >= it }
    val lossPoints = if (loss >= 0.5) 1 else 0
    // Points range from 0 to 3 + 3 + 1 = 7, the last index of this table.
    return listOf("A+", "A", "B", "C", "C", "D", "D", "D")[latencyPoints + jitterPoints + lossPoints]
}
