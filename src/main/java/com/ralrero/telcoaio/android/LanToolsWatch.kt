/*
 * Ties LAN-watch alerts and host notes to Compose and the Android notification system. lanNotify
 * posts a per-profile alert on one shared channel. It checks only the system notification state
 * and permission, never LanStore.alerts. LanAlertSwitch keeps that persisted flag in step with the
 * system state and the runtime permission result. LanWatchLabel edits a host's name and note. Both
 * composables read LanStore once when first composed and write to it only on user action.
 */
package com.ralrero.telcoaio.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/**
 * Serves as both the channel id and the notification tag, so every alert lands on one channel.
 */
private const val WATCH_CHANNEL = "lan_watch"

/**
 * Posts an alert listing up to four newly seen hosts for [profile]. A no-op
 * when notifications are disabled or, on API 33+, the notification
 * permission is not granted.
 */
fun lanNotify(context: Context, profile: String, added: List<String>) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (
        manager.areNotificationsEnabled() &&
        (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            )
    ) {
        manager.createNotificationChannel(
            NotificationChannel(WATCH_CHANNEL, context.getString(R.string.lan_alerts), NotificationManager.IMPORTANCE_DEFAULT),
        )
        // The tag plus profile.hashCode() means a new alert for the same profile replaces the
        // earlier one instead of stacking. The title counts every added host but the text lists
        // only four: with six hosts the title shows 6 and the text names the first four.
        manager.notify(
            WATCH_CHANNEL,
            profile.hashCode(),
            Notification.Builder(context, WATCH_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.lan_new_hosts, added.size, profile))
                .setContentText(added.take(4).joinToString())
                .setAutoCancel(true)
                .build(),
        )
    }
}

/** The alert opt-in switch: it starts on only when [LanStore.alerts] is set
 * and notifications are enabled. Turning it on (API 33+) asks for the
 * notification permission when it is missing; when notifications stay
 * blocked, an explanatory line is shown below the switch. */
@Composable
fun LanAlertSwitch(store: LanStore) {
    val context = LocalContext.current
    // Read once per composition with no keys, so later changes in system settings do not move the
    // switch until it is toggled.
    val enabled = remember {
        mutableStateOf(
            store.alerts && context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true,
        )
    }
    val blocked = remember { mutableStateOf(false) }
    // A single permission result sets the switch, the stored flag and the blocked line together; a
    // denial leaves the switch off and shows the explanation.
    val onResult = remember(store) {
        { granted: Boolean ->
            enabled.value = granted
            store.alerts = granted
            blocked.value = !granted
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult)
    // Turning off always clears the switch, the blocked line and the stored flag. When the
    // permission must be asked for, no state changes here and onResult decides. Otherwise a
    // granted permission with notifications disabled still leaves the switch off and shows the
    // blocked line.
    val onToggle = remember(context, permission, store) {
        { on: Boolean ->
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                val live = context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false
                enabled.value = on && live
                blocked.value = on && !live
                store.alerts = enabled.value
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = enabled.value, onCheckedChange = onToggle)
        Text(stringResource(R.string.lan_alerts))
    }
    if (blocked.value) {
        Text(stringResource(R.string.lan_alert_denied))
    }
}

/** A host's free-text annotation: device name and note, stored in the
 * [LanStore] under profile and address. */
@Composable
fun LanWatchLabel(store: LanStore, profile: String, address: String) {
    // Holds the (name, note) pair, reloaded from the store after each save.
    val annotation = remember { mutableStateOf(store.annotation(profile, address)) }
    val editing = remember { mutableStateOf(false) }
    TextButton(onClick = { editing.value = true }) {
        Text(listOf(address, annotation.value.first, annotation.value.second).filter { it.isNotBlank() }.joinToString(" · "))
    }
    if (editing.value) {
        // These drafts leave composition when editing closes, so reopening starts again from the
        // saved note.
        val name = remember { mutableStateOf(annotation.value.first) }
        val note = remember { mutableStateOf(annotation.value.second) }
        LanInput(R.string.lan_device_name, name.value) { name.value = it }
        LanInput(R.string.lan_note, note.value) { note.value = it }
        Row(verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = {
                store.annotate(profile, address, name.value, note.value)
                annotation.value = store.annotation(profile, address)
                editing.value = false
            }) { Text(stringResource(R.string.lan_save)) }
            // Cancel discards the drafts without writing to the store.
            TextButton(onClick = { editing.value = false }) { Text(stringResource(R.string.lan_cancel)) }
        }
    }
}
