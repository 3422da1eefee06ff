/*
 * Renders a resolver selector whose state lives in the caller's Query: each pick or keystroke goes
 * back through onChange as a copied Query, and the caller must pass that Query back in for the
 * button label and custom field to update. Only the menu's open flag is held locally.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

// Resolver picker: a preset dropdown plus a free-form "custom" entry
// that reveals an inline text field. The preset labels come from the core
// resolver list; only the "custom" option and the resolver label are i18n.
@Composable
fun LookupResolverOptions(
    query: Query,
    enabled: Boolean = true,
    onChange: (Query) -> Unit,
) {
    // Keys keep lookupResolvers' order with "custom" appended last, so it lists at the end; a
    // preset already keyed "custom" would be replaced by this entry.
    val presets = lookupResolvers.mapValues { it.value.name } +
            ("custom" to stringResource(R.string.lookup_custom_dns))
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.testTag("dns_resolver"),
            enabled = enabled,
        ) {
            // An unknown query.resolver shows the resolver caption with an empty name instead of
            // failing.
            Text(
                "${stringResource(R.string.lookup_resolver)} · " +
                        "${presets[query.resolver] ?: ""} ▾"
            )
        }
        // Dismissing or choosing an item closes the menu; the selection is only reported through
        // onChange, not stored here.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            presets.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        expanded = false
                        onChange(query.copy(resolver = id))
                    },
                )
            }
        }
    }
    // Switching back to a preset hides the field but keeps customResolver in the Query, since only
    // resolver is copied.
    if (query.resolver == "custom") {
        OutlinedTextField(
            value = query.customResolver,
            onValueChange = { onChange(query.copy(customResolver = it.take(1024))) },
            modifier = Modifier.fillMaxWidth().testTag("custom_resolver"),
            enabled = enabled,
            label = { Text(stringResource(R.string.lookup_custom_dns)) },
            placeholder = { Text("1.1.1.1") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
    }
}
