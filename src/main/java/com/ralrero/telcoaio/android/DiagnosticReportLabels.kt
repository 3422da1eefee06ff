package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Copy button label.
 */
internal val copyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.copy))
}

/**
 * Share button label.
 */
internal val shareButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.share))
}

/**
 * Save-to-file button label.
 */
internal val saveFileButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.save_file))
}
