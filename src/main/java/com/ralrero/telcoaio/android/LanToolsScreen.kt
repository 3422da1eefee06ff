/*
 * Compose panels for the LAN tools: LanToolsScreen picks a panel by its tool string and hands each
 * one a shared LanNetwork, the live LanLink from that network's flow and a LanStore. LanRun,
 * rememberLanAction and LanInput are the shared parts: a LanAction carries running, error and
 * output state, and LanRun draws that state as a start/cancel button with progress and result
 * text. LanInfo lists link, Wi-Fi, interface and device fields and can fetch public info.
 * LanDiscover runs service discovery, either for one chosen type or, in watch mode, for every
 * known type, with results that can be saved as a baseline per profile and network.
 */
package com.ralrero.telcoaio.android

import android.Manifest
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdServiceInfo
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import java.text.DateFormat
import java.util.Date

@Composable
fun LanToolsScreen(tool: String) {
    val context = LocalContext.current
    val network = remember(context) { LanNetwork(context) }
    // The flow starts from network.current(), so the first frame already shows the current link
    // before the flow emits. Both values are remembered per network, so recomposition does not
    // restart the watch.
    val link by remember(network) { network.watch() }.collectAsState(remember(network) { network.current() })
    val store = remember(context) { LanStore(context) }
    // Keying on the tool and the link's network drops all remembered panel state when either
    // changes, so results from a previous network never stay on screen.
    key(tool, link?.network) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (tool) {
                "network_info" -> LanInfo(network, link)
                "wol" -> LanWakePanel(store, link)
                "bonjour" -> LanDiscover(link, network, store, false)
                "network_watch" -> {
                    // Saveable, so the chosen mode survives configuration changes; false shows the
                    // sweep and true shows discovery.
                    var discovery by rememberSaveable { mutableStateOf(false) }
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton({ discovery = false }) { Text(stringResource(R.string.lan_sweep)) }
                        TextButton({ discovery = true }) { Text(stringResource(R.string.lan_discover)) }
                    }
                    // Only the watch variants get the store; the plain lan_scan/ping_sweep branch
                    // passes true as the third argument only when the tool is lan_scan.
                    if (discovery) LanDiscover(link, network, store, true) else LanSweepPanel(link, network, true, store)
                }
                "lan_scan", "ping_sweep" -> LanSweepPanel(link, network, tool == "lan_scan")
            }
        }
    }
}

@Composable
fun LanRun(action: LanAction, label: Int, enabled: Boolean = true, onClick: () -> Unit) {
    // While running, the button turns into cancel and stays enabled even when enabled is false, so
    // a running job can always be stopped.
    Button({ if (action.running) action.stop() else onClick() }, Modifier.testTag("lan_run"), enabled = enabled || action.running) {
        Text(stringResource(if (action.running) R.string.cancel else label))
    }
    if (action.running) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (action.error.isNotBlank()) Text(action.error, color = MaterialTheme.colorScheme.error)
    if (action.output.isNotBlank()) SelectionContainer { Text(action.output, Modifier.testTag("lan_result")) }
}

@Composable
fun rememberLanAction(): LanAction {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tool = LocalAnalyticsTool.current
    // A new LanAction is built only when the context, scope or analytics tool changes; the scope
    // passed in is cancelled when this call leaves the composition.
    return remember(context, scope, tool) { LanAction(context, scope, tool) }
}

@Composable
fun LanInput(label: Int, value: String, enabled: Boolean = true, update: (String) -> Unit) {
    // Input is capped at 160 characters, so pasting 200 characters keeps only the first 160.
    OutlinedTextField(value, { update(it.take(160)) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(stringResource(label)) }, singleLine = true)
}

@Composable
private fun LanInfo(network: LanNetwork, link: LanLink?) {
    val context = LocalContext.current
    val report = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    var includeIdentity by rememberSaveable { mutableStateOf(false) }
    // Bumping this counter makes the Wi-Fi lookup below run again even when includeIdentity has
    // not changed, for example on a second tap after access was granted.
    var generation by remember { mutableIntStateOf(0) }
    var denied by rememberSaveable { mutableStateOf(false) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        includeIdentity = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        denied = !includeIdentity
        generation += 1
    }
    if (link == null) Text(stringResource(R.string.lan_disconnected))
    else {
        // Details are rebuilt only when the context or link changes, not on every recomposition.
        remember(context, link) { network.details(context, link) }.forEach { (label, value) -> LanField(label, value) }
        if (link.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            OutlinedButton({
                // If fine location is already granted, the lookup reruns directly with no
                // permission dialog.
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    includeIdentity = true
                    denied = false
                    generation += 1
                } else permissions.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            }) { Text(stringResource(R.string.lan_wifi_lookup)) }
            val wifi = remember(network, link, includeIdentity, generation) {
                // Any exception from the lookup shows as an empty list, so no Wi-Fi fields appear.
                runCatching { network.wifi(includeIdentity) }.getOrDefault(emptyList())
            }
            wifi.forEach { (label, value) -> LanField(label, value) }
            // The notice appears when permission was refused, or when permission was given but no
            // SSID row came back.
            if (denied || (includeIdentity && wifi.none { it.first == R.string.lan_ssid })) {
                Text(stringResource(R.string.lan_wifi_unavailable))
            }
        }
    }
    // Public info can only be fetched while there is a link.
    LanRun(action, R.string.lan_get_public, link != null) {
        action.run { lanInfoPublicIp(context, action, report) }
    }
    val interfaces = remember(link) { network.interfaces() }
    if (interfaces.isNotEmpty()) LanField(R.string.lan_interfaces, interfaces.joinToString("\n\n"))
    val configuration = LocalConfiguration.current
    // Keyed on the configuration, so device fields are read again after a change such as rotation
    // or a locale switch.
    remember(network, context, configuration) { network.device(context) }.forEach { (label, value) -> LanField(label, value) }
}

@Composable
private fun LanDiscover(link: LanLink?, network: LanNetwork, store: LanStore, watch: Boolean) {
    val context = LocalContext.current
    val report = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    var selectedType by rememberSaveable { mutableStateOf(LanBonjour.types.first()) }
    val profileState = rememberSaveable { mutableStateOf("") }
    var profile by profileState
    var expanded by remember { mutableStateOf(false) }
    val servicesState = remember { mutableStateOf<List<NsdServiceInfo>?>(null) }
    var services by servicesState
    val scannedIdentityState = remember { mutableStateOf("") }
    val scannedIdentity by scannedIdentityState
    val identity = lanIdentity(profile, link)
    // The saved baseline is reloaded whenever the identity changes, so each profile and network
    // pair shows its own stamp.
    val savedState = remember(identity) { mutableStateOf(store.baseline(identity)) }
    var saved by savedState
    Text(stringResource(if (watch) R.string.lan_watch_help else R.string.lan_discover_help))
    if (watch) {
        // Editing the profile changes the identity, so earlier results and output are cleared.
        LanInput(R.string.lan_profile, profile, !action.running) {
            profile = it
            services = null
            action.output = ""
        }
        saved?.let {
            Text(stringResource(R.string.lan_baseline_stamp, DateFormat.getDateTimeInstance().format(Date(it.time)), it.services.size))
        }
    } else {
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton({ expanded = true }, enabled = !action.running) { Text(stringResource(R.string.lan_choose_service)) }
            DropdownMenu(expanded, { expanded = false }) {
                LanBonjour.types.forEach { candidate ->
                    DropdownMenuItem({ Text(candidate) }, {
                        // A new type makes the listed services stale, so they are cleared together
                        // with the output.
                        selectedType = candidate
                        expanded = false
                        services = null
                        action.output = ""
                    })
                }
            }
        }
        LanInput(R.string.lan_service_type, selectedType, !action.running) {
            selectedType = it
            services = null
            action.output = ""
        }
    }
    if (link == null || !link.isLocal) Text(stringResource(R.string.lan_require_wifi))
    // Discovery needs a local link, and in watch mode also a profile that is not blank.
    LanRun(action, R.string.lan_discover, link != null && link.isLocal && (!watch || profile.isNotBlank())) {
        // Watch mode scans every known type; otherwise LanBonjour.type checks the typed entry, and
        // a null result gives an empty list that fails with the invalid-service message.
        val types = if (watch) LanBonjour.types else listOfNotNull(LanBonjour.type(selectedType))
        if (types.isEmpty()) action.fail(R.string.lan_invalid_service)
        else if (link != null) action.run {
            // A warning from discoveryWarning becomes the output and clears the list without
            // discovering. Otherwise the found services and the identity they were taken under are
            // stored, and the output reports how many were found.
            val warning = network.discoveryWarning(context, link.properties)
            if (warning != null) {
                services = null
                action.output = warning
            } else lanDiscoverScan(context, link, types, network, identity, action, report, watch, servicesState, scannedIdentityState, savedState, profileState)
        }
    }
    services?.let { found ->
        if (watch && identity == scannedIdentity) {
            OutlinedButton({
                // The baseline is the set of service keys, so services with the same key count
                // once.
                saved = store.saveBaseline(identity, found.map(LanBonjour::key).toSet())
                action.output = context.getString(R.string.lan_baseline_saved)
            }, enabled = !action.running) { Text(stringResource(R.string.lan_accept_baseline)) }
        }
        // In watch mode the services are plain text; otherwise each one is a button that probes
        // that service.
        found.forEach { service ->
            if (watch) Text(LanBonjour.key(service))
            else OutlinedButton({ action.run { lanDiscoverResolve(context, service, action, report) } }, enabled = !action.running) { Text(LanBonjour.key(service)) }
        }
    }
}

// Key for a baseline: profile plus the network it was taken on
internal fun lanIdentity(profile: String, link: LanLink?): String {
    val subnet = link?.ipv4?.let { Addressing.subnet(it.address.hostAddress + "/" + it.prefixLength) }
    return listOf(profile.trim(), link?.properties?.interfaceName, subnet?.network, subnet?.prefix, link?.gateways?.joinToString()).joinToString("|")
}

@Composable
private fun LanField(label: Int, value: String) {
    // A small primary-coloured label sits above a value that can be selected and copied.
    Column(verticalArrangement = Arrangement.Top) {
        Text(stringResource(label), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        SelectionContainer { Text(value) }
    }
}
