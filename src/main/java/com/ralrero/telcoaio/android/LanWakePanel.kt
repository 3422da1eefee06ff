/*
 * The Wake-on-LAN panel: saved devices (name, MAC, target address, UDP port) kept in LanStore,
 * added or edited through one form, deleted with undo and moved up. Send passes the device to
 * LanWake.send on the current link and records the result under the device name.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import java.util.UUID

@Composable
fun LanWakePanel(store: LanStore, link: LanLink?) {
    val context = LocalContext.current
    val report = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    var devices by remember { mutableStateOf(store.devices()) }
    // The id of the device in the form, or null while adding a new one.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var mac by rememberSaveable { mutableStateOf("") }
    var host by rememberSaveable { mutableStateOf("255.255.255.255") }
    var port by rememberSaveable { mutableStateOf("9") }
    // The last deleted device and its position, for undo.
    var removed by remember { mutableStateOf<Pair<Int, LanDevice>?>(null) }
    fun change(list: List<LanDevice>) {
        devices = list
        store.save(list)
    }
    fun edit(device: LanDevice?) {
        editing = device?.id
        name = device?.name.orEmpty()
        mac = device?.mac.orEmpty()
        host = device?.host ?: "255.255.255.255"
        port = (device?.port ?: 9).toString()
    }
    LanInput(R.string.lan_device_name, name) { name = it }
    LanInput(R.string.lan_mac, mac) { mac = it }
    LanInput(R.string.lan_target, host) { host = it }
    LanInput(R.string.lan_port, port) { port = it }
    Row {
        Button({
            val number = port.trim().toIntOrNull() ?: 0
            // The checks of LanWake.send, so a saved device can always be sent.
            if (LanWake.packet(mac) == null || LanWake.address(host, number) == null) {
                action.fail(R.string.lan_invalid_wake)
            } else {
                val device = LanDevice(editing ?: UUID.randomUUID().toString(), name.trim().ifEmpty { mac.trim() }, mac.trim(), host.trim(), number)
                change(if (editing == null) devices + device else devices.map { if (it.id == device.id) device else it })
                edit(null)
            }
        }, content = saveDeviceLabel)
        if (editing != null) TextButton({ edit(null) }, content = cancelLabel)
    }
    removed?.let { (index, device) ->
        TextButton({
            change(devices.toMutableList().apply { add(minOf(index, size), device) })
            removed = null
        }, content = undoLabel)
    }
    devices.forEachIndexed { index, device ->
        Text("${device.name} · ${device.mac} → ${device.host}:${device.port}")
        Row {
            OutlinedButton({
                action.run {
                    LanWake.send(device.mac, device.host, device.port, link?.network)
                    action.output = context.getString(R.string.lan_wake_sent, device.name, device.host, device.port)
                    report(device.name, action.output)
                }
            }, enabled = !action.running, content = sendLabel)
            TextButton({ edit(device) }, content = editLabel)
            TextButton({
                removed = index to device
                change(devices - device)
                if (editing == device.id) edit(null)
            }, content = deleteLabel)
            if (index > 0) TextButton({ change(devices.toMutableList().apply { add(index - 1, removeAt(index)) }) }, content = moveUpLabel)
        }
    }
    if (action.error.isNotBlank()) Text(action.error, color = MaterialTheme.colorScheme.error)
    if (action.output.isNotBlank()) SelectionContainer { Text(action.output, Modifier.testTag("lan_result")) }
}
