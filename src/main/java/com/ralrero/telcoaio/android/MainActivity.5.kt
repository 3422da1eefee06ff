/*
 * Defines a light Material 3 color scheme and a selectable row composable that reads its colors
 * straight from that scheme. Typography still comes from MaterialTheme, but row colors do not
 * follow the surrounding theme's colors. Selection changes the row background to surfaceVariant
 * and the title to primary.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * primaryContainer and surfaceVariant both use BrandSoft, so the selected-row background matches
 * that container tint.
 */
private val colors = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = BrandSoft,
    secondary = Ok,
    surface = Color.White,
    surfaceVariant = BrandSoft,
    onSurface = Ink,
    onSurfaceVariant = Mute,
    outlineVariant = Line,
    error = Err
)

// A selectable row that shows a title and a detail line.
@Composable
private fun ToolRow(title: String, detail: String, selected: Boolean = false, click: () -> Unit) {
    // Tests find a row by its title, so "Ping" is tagged "row-Ping", and two rows with the same
    // title share a tag.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("row-$title")
            .clickable(onClick = click),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) colors.surfaceVariant else colors.surface
    ) {
        // Padding is inside the clickable Surface, so the padded margin still takes taps.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // A long title wraps to at most two lines and then ends with an ellipsis.
            Text(title, style = MaterialTheme.typography.titleMedium, color = if (selected) colors.primary else colors.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The detail has no line limit, so long text makes the row taller.
            Text(detail, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
        }
    }
}
