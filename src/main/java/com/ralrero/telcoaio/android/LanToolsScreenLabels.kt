/*
 * Supplies the LAN tools screen's button labels in the same form. Each is a top-level lambda
 * created once and reused on every composition, and each draws a single resource-backed Text
 * inside its caller's row.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val watchHostsLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_watch_hosts))
    }

internal val watchServicesLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_watch_services))
    }

internal val wifiDetailsLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_wifi_details))
    }

internal val commonTypesLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_common_types))
    }

/**
 * Shares R.string.lan_save_baseline with panelsSaveBaselineLabel, so editing that string changes
 * both labels.
 */
internal val screenSaveBaselineLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_save_baseline))
    }
