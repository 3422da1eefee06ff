/*
 * Holds Compose lambdas that each show one string resource in a Text, kept as top-level values so
 * screens reuse one instance rather than building a new lambda per call. The RowScope ones fit
 * slots laid out in a row, such as button content, and the plain ones fit slots without a
 * receiver.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val clearButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.clear))
}

internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.cancel))
}

internal val resetSavedText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.reset_saved))
}

/**
 * Joins both strings with a newline, so one Text shows the reset details above the privacy
 * choices.
 */
internal val resetDetailsText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.reset_details) + "\n" +
                stringResource(R.string.privacy_reset_choices))
}

internal val permissionsButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.permissions))
}

internal val privacyButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.privacy))
}

internal val feedbackMessageText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.feedback_message))
}

internal val feedbackEmailText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.feedback_email))
}

internal val giveFeedbackButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.give_feedback))
}

internal val feedbackViaMailButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.feedback_via_mail))
}

/**
 * Shows the same text as resetSavedText, but takes a RowScope receiver so it can go in a button
 * slot.
 */
internal val resetSavedButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.reset_saved))
}
