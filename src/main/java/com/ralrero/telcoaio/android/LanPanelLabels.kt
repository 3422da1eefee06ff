/*
 * Holds label lambdas for the LAN tools panels' buttons. Each has a RowScope receiver, which
 * matches the content slot of a Material 3 button, and draws one Text whose string is looked up
 * from resources when it is composed.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Uses the same string resource as screenSaveBaselineLabel, so both save-baseline labels always
 * read the same.
 */
internal val panelsSaveBaselineLabel: @Composable RowScope.() -> Unit =
    @Composable {
        // stringResource reads the current configuration during composition, so the text follows
        // locale changes without a new lambda.
        Text(stringResource(R.string.lan_save_baseline))
    }

internal val saveDeviceLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_save_device))
    }

internal val cancelLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.cancel))
    }

internal val sendLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_send))
    }

internal val editLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_edit))
    }

internal val deleteLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_delete))
    }

internal val moveUpLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_move_up))
    }

internal val undoLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.lan_undo))
    }
