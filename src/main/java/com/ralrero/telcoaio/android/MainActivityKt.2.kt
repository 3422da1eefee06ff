/*
 * Builds the screen for one selected diagnostic tool, plus a dropdown picker and small display
 * widgets. ToolPanel reads the current Query and a ToolboxModel. Tools in interactiveTools are
 * handed to their own screens, which reach model.change through composition locals. Every other
 * tool gets a form here: each edit makes a copied Query and passes it to model.change, and one
 * button calls model.run or model.stop depending on model.running. Choice is the dropdown behind
 * the record-type, recent-target and method pickers, and the remaining functions are display
 * helpers that take their values from callers.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Tools that ToolPanel hands to a dedicated screen instead of the form below; only membership in
 * this set is checked, so the order has no effect.
 */
private val interactiveTools =
    setOf(
        Tool.WHOIS,
        Tool.PORT_SCAN,
        Tool.SERVICE_MONITOR,
        Tool.TLS,
        Tool.HTTP,
        Tool.NETWORK_INFO,
        Tool.BONJOUR,
        Tool.LAN_SCAN,
        Tool.NETWORK_WATCH,
        Tool.WOL,
        Tool.PING_SWEEP,
    )

/**
 * Draws the panel for query.tool. Every edit goes through model.change as a new Query copy, and
 * the panel itself never mutates query. back and reopen are only attached to buttons.
 */
@Composable
private fun ToolPanel(query: Query, model: ToolboxModel, restored: Boolean, reopen: () -> Unit, back: () -> Unit) {
    // Read here so the run button can clear focus, which hides the keyboard and ends text editing
    // before a run starts or stops.
    val focus = LocalFocusManager.current
    val tool = query.tool
    // Keyed by tool so switching tools starts from fresh state
    key(tool) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = back) { Text(stringResource(R.string.back)) }
            Text(
                stringResource(tool.title),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = colors.onBackground,
            )
            Text(stringResource(tool.detail), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (tool in interactiveTools) {
                // A restored panel with a saved result shows that output and a rerun button
                // instead of the live screen. If the result is blank, the live screen is shown as
                // usual.
                if (restored && model.result.isNotBlank()) {
                    if (query.input.isNotBlank()) Text(query.input)
                    DiagnosticOutput(query.input.ifBlank { stringResource(tool.title) }, model.result)
                    OutlinedButton(onClick = reopen) { Text(stringResource(R.string.rerun)) }
                    // Ends the Column body early, so nothing below is composed for the restored
                    // view.
                    return@Column
                }
                // Child screens record diagnostics through this lambda, which forwards (analytics,
                // category) to model.change. It is remembered on model and tool, so a new lambda
                // is made only when one of them changes.
                CompositionLocalProvider(LocalRecordDiagnostic provides remember(model, tool) {
                    { analytics, category -> model.change(
                        analytics,
                        category,
                    ) }
                }, LocalAnalyticsTool provides tool) {
                    // The else branch gets the interactive tools not named in the first two
                    // branches, which are WHOIS, TLS and HTTP.
                    when (tool) {
                        Tool.PORT_SCAN -> PortChecksScreen(query.input)
                        Tool.SERVICE_MONITOR -> ServiceMonitorScreen()
                        // The screen key is the lowercased enum name, e.g. Tool.PING_SWEEP becomes
                        // "ping_sweep".
                        Tool.LAN_SCAN, Tool.BONJOUR, Tool.NETWORK_WATCH, Tool.WOL, Tool.PING_SWEEP, Tool.NETWORK_INFO -> LanToolsScreen(tool.name.lowercase())
                        else -> {
                            // Inputs from this tool's history, in history order, with blanks and
                            // duplicates kept.
                            val recent = model.history.filter { h -> h.query.tool == tool }.map { h -> h.query.input }
                            ProbeToolsScreen(key = tool.name.lowercase(), initialInput = query.input, history = recent)
                        }
                    }
                }
                // Skips the generic form below, which is only for tools outside interactiveTools.
                return@Column
            }
            // PUBLIC_IP and IPV6 get no target field. For other tools, every keystroke replaces
            // the query through model.change, and the field is locked while a run is in progress.
            if (tool != Tool.PUBLIC_IP && tool != Tool.IPV6) OutlinedTextField(
                value = query.input,
                onValueChange = remember(model, query) {
                    { value: String -> model.change(query.copy(input = value)) }
                },
                modifier = Modifier.fillMaxWidth().testTag("input"),
                enabled = !model.running,
                label = { Text(stringResource(tool.inputLabel)) },
                placeholder = { Text(tool.example) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            // The record type is picked from the values of Diagnostics.recordTypes and stored
            // uppercased, e.g. "aaaa" becomes "AAAA".
            if (tool == Tool.DNS) Choice(stringResource(R.string.record_type), query.type, Diagnostics.recordTypes.values.toList(), !model.running, onSelect = remember(model, query) {
                { value ->
                    model.change(query.copy(type = value.uppercase()))
                }
            })
            // Resolver options are shown for forward and reverse lookups and write back through
            // the same model.change.
            if (tool == Tool.DNS || tool == Tool.REVERSE) LookupResolverOptions(query, !model.running, model::change)
            // Builds the recent targets for this tool: non-blank, not equal to the current input,
            // de-duplicated, and at most five. Example: history inputs a, b, a, c with current
            // input b give a, c. If the list is empty, takeIf returns null and no picker is drawn.
            if (tool != Tool.PUBLIC_IP && tool != Tool.IPV6) model.history
                .filter { item -> item.query.tool == tool && item.query.input.isNotBlank() && item.query.input != query.input }
                .map { item -> item.query.input }
                .distinct()
                .take(5)
                .takeIf(List<String>::isNotEmpty)
                ?.let { values ->
                    Choice(
                        stringResource(R.string.recent_targets), "…", values, !model.running,
                        onSelect = remember(model, query) { { value -> model.change(query.copy(input = value)) } },
                    )
                }
            if (tool == Tool.HTTP) {
                Choice(stringResource(R.string.method), query.method, listOf("GET", "HEAD", "POST"), !model.running, onSelect = remember(model, query) { { value -> model.change(query.copy(method = value)) } })
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = query.follow, onCheckedChange = remember(model, query) {
                        { checked -> model.change(query.copy(follow = checked)) }
                    }, enabled = !model.running)
                    Text(stringResource(R.string.request_redirects), color = colors.onBackground)
                }
            }
            // One button both starts and cancels. The click reads model.running at the moment of
            // the click, not when the lambda was remembered.
            Button(onClick = remember(focus, model) {
                {
                    focus.clearFocus()
                    if (model.running) model.stop() else model.run()
                }
            }, modifier = Modifier.testTag("run")) {
                // While running, the button shows a small spinner before the cancel label.
                if (model.running) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = colors.onPrimary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(stringResource(if (model.running) R.string.cancel else R.string.run))
            }
            // An error and a result can both be shown at once. The result is titled with the
            // input, or with the tool title when the input is blank.
            if (model.error.isNotBlank()) Text(model.error, color = colors.error, modifier = Modifier.testTag("error"))
            if (model.result.isNotBlank()) DiagnosticOutput(query.input.ifBlank { stringResource(tool.title) }, model.result)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Dropdown picker whose open state is local to this call. Choosing an item closes the menu first
 * and then passes the raw option string to onSelect. The literal "Local DNS" is shown as a
 * localized label, but the unlocalized text is what gets selected.
 */
@Composable
fun Choice(title: String, value: String, options: List<String>, enabled: Boolean, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = enabled, modifier = Modifier) {
            // The title is uppercased and joined to the current value, e.g. "METHOD: GET".
            Text("${title.uppercase()}: ${if (value == "Local DNS") stringResource(R.string.diagnostic_local_dns) else value}")
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(if (option == "Local DNS") stringResource(R.string.diagnostic_local_dns) else option) },
                    onClick = {
                        open = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}

/**
 * Draws a ring gauge with a percentage and a value in the middle. The ring clamps progress to
 * 0..1, but the percentage uses the raw value, so 1.3 draws a full ring labelled "130%". A "
 * tok/s" suffix is removed from value, so "42 tok/s" shows as "42".
 */
@Composable
private fun MetricRing(title: String, value: String, progress: Float, subtitle: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            CircularProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.size(86.dp), color = color, strokeWidth = 6.dp, trackColor = colors.outline.copy(0.6f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${(progress * 100).toInt()}%", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text(value.replace(" tok/s", ""), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
            }
        }
        Text(title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
    }
}

/**
 * Draws a bar chart of at most the last ten values. Each bar's height is value/peak clamped to
 * 0.04..1, so with peak 50 a value of 25 fills half the height and 0 still shows a 4% stub. An
 * empty list draws a single full-height bar.
 */
@Composable
private fun Sparkbars(values: List<Float>, peak: Float, modifier: Modifier = Modifier) {
    Row(
        modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(56.dp)
            .border(1.dp, colors.outline.copy(0.55f))
            .background(colors.background)
            .padding(6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        (if (values.isEmpty()) listOf(peak) else values).takeLast(10).forEach { value ->
            Box((value / peak).coerceIn(0.04f, 1f).let { Modifier.fillMaxHeight(it) }.width(3.dp).background(colors.onBackground))
            // Gap after each bar, so the row ends with a trailing gap.
            Spacer(Modifier.width(3.dp))
        }
    }
}

/**
 * Heading text prefixed with "$ " and a space, padded 16dp on each side.
 */
@Composable
private fun SectionTitle(title: String, modifier: Modifier = Modifier) = Text("\$ $title", color = colors.onBackground, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = modifier.padding(horizontal = 16.dp))

/**
 * Maps a status word to a localized label, ignoring case. Both "wifi" and "wi-fi" give the Wi-Fi
 * label, and any unrecognized status falls back to state_connected.
 */
@Composable
private fun stateDetail(status: String): String = stringResource(
    when (status.lowercase()) {
        "on-device" -> R.string.state_on_device
        "cellular" -> R.string.state_cellular
        "wifi", "wi-fi" -> R.string.state_wifi
        "available" -> R.string.state_available
        "unavailable" -> R.string.state_unavailable
        "ready" -> R.string.state_ready
        "running" -> R.string.state_running
        "cold" -> R.string.state_cold
        else -> R.string.state_connected
    },
)

/**
 * One item in a tab row; each tab takes an equal weighted share of the row width. It is selectable
 * with the Tab role for accessibility and shows no press indication. The selected tab uses the
 * stronger color and bold text.
 */
@Composable
fun RowScope.Tab(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Column(Modifier.weight(1f).fillMaxHeight().selectable(
        selected = selected,
        onClick = onClick,
        role = Role.Tab,
        interactionSource = interaction,
        indication = null,
    ), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(icon, contentDescription = null, tint = if (selected) colors.onBackground else colors.onSurfaceVariant, modifier = Modifier.size(22.dp))
        Text(label, color = if (selected) colors.onBackground else colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}
