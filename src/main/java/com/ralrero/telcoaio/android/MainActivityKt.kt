/*
 * Shows a searchable list of tools in which each row can be opened or starred as a favourite.
 * Typing in the search field narrows the list, matching each tool's title, detail or name with
 * underscores read as spaces, and starred tools are listed first. Favourites live in Compose state
 * and are also written to shared preferences, so they last between launches.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Must be assigned before ToolList composes, because its star icons read colors.primary.
 */
private lateinit var colors: ColorScheme

@Composable
private fun ToolList(
    selected: Tool?,
    filter: String,
    setFilter: (String) -> Unit,
    open: (Tool) -> Unit
) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("tool_favorites", Context.MODE_PRIVATE) }
    // Copied with toSet into a read-only set, so each toggle makes a new set and Compose sees the
    // change.
    val favorites = remember { mutableStateOf((preferences.getStringSet("tools", emptySet()) ?: emptySet()).toSet()) }
    OutlinedTextField(
        filter,
        setFilter,
        Modifier.fillMaxWidth().testTag("tool-search"),
        label = { Text(stringResource(R.string.search_tools)) },
        singleLine = true
    )
    // Favourites are listed before the other matches
    val list = Tool.entries.filter { t ->
        listOf(stringResource(t.title), stringResource(t.detail), t.name.replace('_', ' '))
            .any { it.contains(filter.trim(), true) }
    }.sortedByDescending { it.name in favorites.value }
    // A blank or whitespace-only filter matches every tool, because contains("") is always true.
    if (list.isEmpty()) Text(stringResource(R.string.no_matches))
    // The sort is stable, so favourites and non-favourites each keep the enum order. For example,
    // starring only the third tool moves it to the top and leaves the others in order.
    list.forEach { entry ->
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the row all space not taken by the star, so the button stays at the
            // end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ToolRow(stringResource(entry.title), stringResource(entry.detail), selected == entry) { open(entry) }
            }
            val favorite = entry.name in favorites.value
            IconToggleButton(
                favorite,
                {
                    favorites.value =
                        if (it) favorites.value + entry.name else favorites.value - entry.name
                    // apply saves in the background, and the UI reads from favorites rather than
                    // from preferences.
                    preferences.edit().putStringSet("tools", favorites.value).apply()
                },
                Modifier.semantics {
                    // Uses the state at composition time, so the label names the action that the
                    // next tap will do.
                    contentDescription = context.getString(
                        if (favorite) R.string.remove_favorite else R.string.add_favorite
                    )
                }
            ) { Text(if (favorite) "★" else "☆", color = colors.primary) }
        }
    }
}
