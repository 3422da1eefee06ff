/*
 * The ping sweep panel: a first address and a count that LanSweep.targets keeps inside the link's
 * private subnet, pinged in batches by LanSweepTask with progress shown. inventory (LAN scan)
 * lists only the hosts that answered. With a store it is the network watch: a profile, alerts,
 * the answering hosts saved as a baseline per profile and network, and a name and note per host.
 */
package com.ralrero.telcoaio.android

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.math.BigInteger
import java.text.DateFormat
import java.util.Date

@Composable
internal fun LanSweepPanel(link: LanLink?, network: LanNetwork, inventory: Boolean, store: LanStore? = null) {
    val context = LocalContext.current
    val report = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    val address = link?.ipv4
    val subnet = address?.let { Addressing.subnet(it.address.hostAddress + "/" + it.prefixLength) }
    // Starts at the subnet's first host with as many addresses as fit, at most 32.
    var first by rememberSaveable { mutableStateOf(subnet?.first.orEmpty()) }
    var count by rememberSaveable { mutableStateOf((subnet?.usable?.min(BigInteger.valueOf(32)) ?: 32).toString()) }
    val profile = rememberSaveable { mutableStateOf("") }
    val snapshot = remember { mutableStateOf<Set<String>?>(null) }
    val progress = remember { mutableStateOf("") }
    // Host baselines are kept apart from the service baselines of the same profile and network.
    val identity = "hosts|" + lanIdentity(profile.value, link)
    val saved = remember(identity) { mutableStateOf(store?.baseline(identity)) }
    LanInput(R.string.lan_first_address, first, !action.running) { first = it }
    LanInput(R.string.lan_count, count, !action.running) { count = it }
    if (store != null) {
        // A new profile makes the last snapshot belong to another identity, so it is dropped.
        LanInput(R.string.lan_profile, profile.value, !action.running) {
            profile.value = it
            snapshot.value = null
            action.output = ""
        }
        LanAlertSwitch(store)
        saved.value?.let {
            Text(stringResource(R.string.lan_baseline_stamp, DateFormat.getDateTimeInstance().format(Date(it.time)), it.services.size))
        }
    }
    val local = link != null && link.isLocal && address != null
    if (!local) Text(stringResource(R.string.lan_require_wifi))
    LanRun(action, R.string.lan_sweep, local && (store == null || profile.value.isNotBlank())) {
        val targets = address?.let { LanSweep.targets(it.address.address, it.prefixLength, first, count.trim().toIntOrNull() ?: 0) }
        if (targets == null) action.fail(R.string.lan_invalid_range)
        else action.run {
            LanSweepTask(targets, network, link, context, store, action, report, snapshot, progress, link.properties.interfaceName, inventory, saved, profile).run()
        }
    }
    if (action.running && progress.value.isNotBlank()) Text(progress.value)
    val hosts = snapshot.value
    if (store != null && hosts != null) {
        OutlinedButton({
            saved.value = store.saveBaseline(identity, hosts)
            action.output = context.getString(R.string.lan_baseline_saved)
        }, enabled = !action.running, content = panelsSaveBaselineLabel)
        hosts.forEach { host -> LanWatchLabel(store, profile.value.trim(), host) }
    }
}
