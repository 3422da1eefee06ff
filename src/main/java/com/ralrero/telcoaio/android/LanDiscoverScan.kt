/*
 * Browses for the requested service types on the link's network, publishes the results into
 * Compose state and builds a summary text. The summary counts distinct service keys. In watch mode
 * with a saved baseline, it also lists keys added or missing compared with that baseline. The
 * summary and the sorted keys are then passed to record, labelled by profile name when watching or
 * by the first type otherwise.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.nsd.NsdServiceInfo
import androidx.compose.runtime.MutableState

// Runs the Discover browse on the given link and reports the found services.
internal suspend fun lanDiscoverScan(
    context: Context,
    link: LanLink,
    types: List<String>,
    network: LanNetwork,
    identity: String,
    action: LanAction,
    record: (String, String) -> Unit,
    watch: Boolean,
    entries: MutableState<List<NsdServiceInfo>?>,
    scannedIdentity: MutableState<String>,
    baseline: MutableState<LanBaseline?>,
    profile: MutableState<String>,
) {
    // Clear the old entries while the new scan runs.
    entries.value = null
    val scanned = LanBonjour.scan(context, link.network, types)
    // A scan that finished on another network must not render here.
    if (network.current()?.network != link.network) throw InputError(R.string.lan_network_changed)
    entries.value = scanned
    scannedIdentity.value = identity
    // Keys are collapsed into a set, so two entries sharing a key count as one service.
    val services = scanned.map(LanBonjour::key).toSet()
    val text = buildList {
        add(context.getString(R.string.lan_services_count, services.size))
        // The comparison runs only when watch is on and a baseline exists, otherwise the text is
        // just the count.
        baseline.value?.takeIf { watch }?.let { saved ->
            LanChanges.compare(saved.services, services).let { changes ->
                add("${context.getString(R.string.lan_watch_added)}\n${changes.added.joinToString("\n").ifEmpty { "—" }}")
                // An empty change list shows a dash rather than a blank section.
                add("${context.getString(R.string.lan_watch_missing)}\n${changes.missing.joinToString("\n").ifEmpty { "—" }}")
            }
        }
    }.joinToString("\n\n")
    action.output = text
    // Keys go only into the history record, not into the visible output.
    record(
        if (watch) profile.value.trim() else types.first(),
        buildString {
            append(text)
            // Sorting keeps the recorded key list the same whatever order the scan returned them
            // in.
            services.sorted().forEach { append('\n').append(it) }
        },
    )
}
