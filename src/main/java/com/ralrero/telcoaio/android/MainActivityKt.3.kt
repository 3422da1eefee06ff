/*
 * Wraps tool-panel edits as Query copies with one field replaced, handed to the model's change,
 * and draws a dropdown chooser whose button opens a menu and whose items close it before reporting
 * the picked option.
 */
@file:JvmName("MainActivityKt")

package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Query-update callbacks used by the tool panel.

private fun recordQuery(model: ToolboxModel, tool: Tool, input: String, text: String) {
    // Builds a fresh Query from only tool and input; the text goes to record as a separate
    // argument.
    model.record(Query(tool, input), text)
}

private fun limitQueryInput(model: ToolboxModel, query: Query, it: String) {
    // Keeps only the first 4096 characters, so a 5000-character paste stores 4096 and shorter
    // input passes unchanged.
    model.change(query.copy(input = it.take(4096)))
}

private fun setQueryOutput(model: ToolboxModel, query: Query, it: String) {
    model.change(query.copy(output = it))
}

private fun setQueryInput(model: ToolboxModel, query: Query, it: String) {
    model.change(query.copy(input = it))
}

private fun setQueryFilter(model: ToolboxModel, query: Query, it: String) {
    model.change(query.copy(filter = it))
}

private fun setQueryEnabled(model: ToolboxModel, query: Query, it: Boolean) {
    model.change(query.copy(enabled = it))
}

// Labelled outlined button that opens a dropdown menu of options.
@Composable
fun Choice(
    label: String,
    value: String,
    options: List<String>,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    // remember keeps the open flag across recompositions; without it every redraw would reset the
    // menu to closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled) {
            Text("$label · $value  ▾")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before calling change with its own option string.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        expanded = false
                        change(option)
                    },
                )
            }
        }
    }
}
