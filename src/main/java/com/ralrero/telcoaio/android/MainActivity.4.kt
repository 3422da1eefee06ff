/*
 * Builds the app's main screen from a fixed dark colour scheme and one composable that stacks a
 * header, a section tab row and the body of the chosen section. The caller owns every piece of UI
 * state (panel open, current section, tool selection flag, search text, history overview flag) and
 * passes it in as MutableState, so tab clicks, tool list handlers, history restores and the About
 * reset all write to the same holders. The Tools section switches between a two-pane and a
 * single-pane layout by available width. History rows hand a saved entry back to the model. The
 * About reset clears the model and every probe tool's ViewModel.
 */
package com.ralrero.telcoaio.android

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import java.text.DateFormat
import java.util.Date

/**
 * Fixed dark palette; ToolboxContent reads its colours straight from this object, not from
 * MaterialTheme.colorScheme, so changing these values recolours those texts and backgrounds
 * directly.
 */
internal val colors: ColorScheme = darkColorScheme(
    primary = Color(0xFF9DB7FF),
    onPrimary = Color(0xFF092046),
    primaryContainer = Color(0xFF1F365C),
    onPrimaryContainer = Color(0xFFDBE2FF),
    secondary = Color(0xFF87D5CA),
    onSecondary = Color(0xFF003732),
    secondaryContainer = Color(0xFF183D44),
    onSecondaryContainer = Color(0xFFA3F2E7),
    tertiary = Color(0xFFE7BA76),
    onTertiary = Color(0xFF442900),
    tertiaryContainer = Color(0xFF573F00),
    onTertiaryContainer = Color(0xFFFFDEA7),
    background = Color(0xFF050816),
    onBackground = Color(0xFFE8EDFF),
    surface = Color(0xFF0B1226),
    onSurface = Color(0xFFE8EDFF),
    surfaceVariant = Color(0xFF242B45),
    onSurfaceVariant = Color(0xFFBAC6EA),
    surfaceContainerLowest = Color(0xFF050816),
    surfaceContainerLow = Color(0xFF101834),
    surfaceContainer = Color(0xFF171F3D),
    surfaceContainerHigh = Color(0xFF1D2650),
    surfaceContainerHighest = Color(0xFF242E5E),
    outline = Color(0xFF7887B6),
    outlineVariant = Color(0xFF384170),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)

/**
 * Stateless apart from the passed-in holders: it reads them to decide what to draw and writes them
 * only inside click or handler lambdas. For example, maxWidth 720.dp takes the two-pane branch and
 * 400.dp takes the single-pane branch.
 */
@Composable
private fun ToolboxContent(
    query: Query?,
    model: ToolboxModel,
    panelOpen: MutableState<Boolean>,
    section: MutableState<Section>,
    showToolSelection: MutableState<Boolean>,
    activity: ComponentActivity,
    search: MutableState<String>,
    historyOverviewExpanded: MutableState<Boolean>,
    scope: BoxWithConstraintsScope
) {
    // Two-pane layout when the screen is wide enough
    val wide = scope.maxWidth >= 680.dp
    // Vertical order is header, tabs, optional banner, then the section body, which gets whatever
    // height is left.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description keeps the decorative icon out of accessibility
            // announcements; the app name beside it carries the meaning.
            Image(painterResource(R.drawable.app_icon), null, Modifier.size(38.dp))
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = colors.onBackground
            )
        }
        // The selected index is the enum ordinal, and tabs are built from Section.entries in that
        // same order, so index and tab always line up; HISTORY at ordinal 1 highlights the second
        // tab.
        PrimaryTabRow(
            selectedTabIndex = section.value.ordinal,
            containerColor = colors.background
        ) {
            Section.entries.forEach { item ->
                Tab(
                    selected = section.value == item,
                    onClick = remember(section, item, showToolSelection) {
                        {
                            selectSectionTab(
                                item,
                                section,
                                showToolSelection
                            )
                        }
                    },
                    text = { Text(stringResource(item.label)) }
                )
            }
        }
        // The banner appears only on the Tools tab while no tool query is selected, in either
        // layout.
        if (section.value == Section.TOOLS && query == null) {
            HomeSponsorBanner()
        }
        when (section.value) {
            Section.TOOLS -> {
                if (wide) {
                    Row(Modifier.fillMaxSize()) {
                        // The left pane is a fixed 248.dp and scrolls on its own; the right side
                        // takes the rest of the row.
                        Column(
                            Modifier
                                .width(248.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp)
                        ) {
                            // Receives the current query's tool, or null, plus the search text.
                            // The remembered setter writes straight into the shared search holder,
                            // so the typed text survives section switches.
                            ToolList(
                                query?.tool,
                                search.value,
                                remember(search) {
                                    { t: String -> search.value = t }
                                },
                                remember(panelOpen, showToolSelection, model) {
                                    ToolSearchHandler(
                                        model,
                                        panelOpen,
                                        showToolSelection
                                    )
                                }
                            )
                        }
                        // The wide layout closes through closeQueryPanel and PanelCloseHandler,
                        // while the narrow layout uses closeToolPanel and ToolPanelCloseHandler.
                        // Changing one pair does not affect the other.
                        if (query != null) {
                            ToolPanel(
                                query, model, panelOpen.value,
                                remember(panelOpen, model, query) {
                                    { closeQueryPanel(model, query, panelOpen) }
                                },
                                remember(section, model, showToolSelection) {
                                    PanelCloseHandler(
                                        model,
                                        section,
                                        showToolSelection
                                    )
                                }
                            )
                        } else {
                            // Placeholder filling the right pane until a query exists.
                            Box(
                                Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    stringResource(R.string.select_tool),
                                    color = colors.onSurfaceVariant
                                )
                            }
                        }
                    }
                } else {
                    // In the narrow layout the panel replaces the list entirely, so the list is
                    // shown only while query is null.
                    if (query != null) {
                        ToolPanel(
                            query, model, panelOpen.value,
                            remember(panelOpen, model, query) {
                                { closeToolPanel(model, query, panelOpen) }
                            },
                            remember(section, model, showToolSelection) {
                                ToolPanelCloseHandler(
                                    model,
                                    section,
                                    showToolSelection
                                )
                            }
                        )
                    } else {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(16.dp)
                        ) {
                            // The tool argument is always null here because this branch runs only
                            // without a query, and it pairs with the NoQuery search handler.
                            ToolList(
                                null,
                                search.value,
                                remember(search) {
                                    { t: String -> search.value = t }
                                },
                                remember(panelOpen, showToolSelection, model) {
                                    ToolSearchHandlerNoQuery(
                                        model,
                                        panelOpen,
                                        showToolSelection
                                    )
                                }
                            )
                        }
                    }
                }
            }

            Section.HISTORY -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With an empty history only the message shows; the forEach below then draws
                // nothing.
                if (model.history.isEmpty()) {
                    Text(
                        stringResource(R.string.empty_history),
                        color = colors.onSurfaceVariant
                    )
                } else {
                    TextButton(
                        {
                            // The button's only effect is setting this flag.
                            historyOverviewExpanded.value = true
                        }
                    ) {
                        androidx.compose.material3.Icon(
                            painterResource(
                                R.drawable.ic_history
                            ), null, Modifier.size(18.dp)
                        )
                        Text(stringResource(R.string.history_overview))
                    }
                }
                model.history.forEach {
                    // The tool's title resource serves as both the fallback row title and the
                    // first part of the subtitle.
                    val name = stringResource(it.query.tool.title)
                    // Short date and time in the default locale. A new formatter is built for each
                    // entry on every recomposition.
                    val date = DateFormat
                        .getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT
                        )
                        .format(Date(it.time))
                    // The title is the entry's input, or the tool name when the input is blank. An
                    // input of "  " for a ping entry shows the ping title, with a subtitle such as
                    // "Ping · 1/2/24, 3:04 PM".
                    ToolRow(
                        it.query.input.ifBlank { name },
                        "$name · $date",
                        onClick = remember(model, it, panelOpen, section, showToolSelection) {
                            {
                                // The model gets the saved entry back first. All three state
                                // writes then happen in the same click, so the next frame shows
                                // the Tools tab with the panel open.
                                model.restore(it)
                                panelOpen.value = true
                                section.value = Section.TOOLS
                                showToolSelection.value = true
                            }
                        })
                }
            }

            // Takes none of the shared state, so nothing here changes panel, search or section.
            Section.WEB -> WebTools()
            Section.ABOUT -> AboutScreen(
                remember(
                    model, activity, panelOpen,
                    search
                ) {
                    {
                        // Reset the selected tool, the history and every probe tool's state
                        model.change(null)
                        // Clears the selected tool first, then the stored history.
                        model.clearHistory()
                        // The provider is scoped to the activity. Indexing it by key returns the
                        // ViewModel already stored under that key, or creates one, so each probe
                        // model is reached by name.
                        val owner = ViewModelProvider(activity)
                        listOf(
                            Tool.PING, Tool.TRACEROUTE, Tool.MTR,
                            Tool.GLOBAL_PING, Tool.SPEED_TEST
                        )
                            .forEach {
                                // Keys are "probe-" plus the lowercased enum name, so
                                // Tool.GLOBAL_PING maps to "probe-global_ping". Any model stored
                                // under another key is not reset.
                                owner[
                                    "probe-${it.name.lowercase()}",
                                    ProbeToolsModel::class.java
                                ].reset()
                            }
                        // UI holders are reset last: the panel closes and the search text empties,
                        // but section and showToolSelection stay as they were.
                        panelOpen.value = false
                        search.value = ""
                    }
                })
        }
    }
}
