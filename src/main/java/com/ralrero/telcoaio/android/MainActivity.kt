/*
 * Hosts the toolbox UI and turns a tool name carried in the launching intent into Compose state.
 * The extra is matched against the names of the Tool entries, and an absent or unknown name gives
 * null. onCreate reads the extra only on a fresh start. onNewIntent reads it each time the running
 * activity receives a new intent. The Toolbox composable gets the request along with a callback
 * that clears it.
 */
package com.ralrero.telcoaio.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so assigning it from onNewIntent recomposes Toolbox with the new
     * request.
     */
    private var launchTool by mutableStateOf<Tool?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent in line with the one just
        // delivered.
        setIntent(intent)
        launchTool = Tool.entries.firstOrNull { it.name == intent.getStringExtra("com.ralrero.telcoaio.android.TOOL") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidAnalytics.start(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        val model = ViewModelProvider(this)[ToolboxModel::class.java]
        registerShortcuts(this)
        // Skipped when the activity is recreated from saved state, so a rotation does not raise
        // the request again from the original intent.
        if (savedInstanceState == null) launchTool = Tool.entries.firstOrNull { it.name == intent.getStringExtra("com.ralrero.telcoaio.android.TOOL") }
        setContent {
            MaterialTheme(colorScheme = colors) {
                Surface(modifier = Modifier.fillMaxSize(), color = colors.background, contentColor = colors.onBackground) {
                    // The third argument sets launchTool back to null, and until that runs the
                    // same request stays in state across recompositions.
                    Toolbox(model, launchTool, { launchTool = null })
                }
            }
        }
    }
}

/*
 * The fixed set of interactive tools shared by this file's composables.
 */
/**
 * Membership test only: as a Set, listing order carries no meaning, and any tool left out counts
 * as not interactive.
 */
private val interactiveTools = setOf(
    Tool.PING, Tool.TRACEROUTE, Tool.MTR, Tool.SPEED_TEST, Tool.GLOBAL_PING,
    Tool.PORT_SCAN, Tool.SERVICE_MONITOR, Tool.NETWORK_INFO, Tool.BONJOUR,
    Tool.NETWORK_WATCH, Tool.WOL, Tool.PING_SWEEP, Tool.LAN_SCAN,
)

/*
 * Draws the app's single top-level screen and shows either a section or one tool page, depending
 * on the model's current query. Saveable local flags hold the visible section, whether the open
 * tool came from history, the delete-all dialog and the search text, so all of them survive
 * configuration changes. A tool requested from outside arrives as launchTool, opens once and is
 * acknowledged through consumed. Back presses close the open tool first and then the section. Each
 * change of section or tool is reported to analytics.
 */
@Composable private fun Toolbox(model: ToolboxModel, launchTool: Tool?, consumed: () -> Unit) {
    val activity = LocalActivity.current as ComponentActivity
    val section = rememberSaveable { mutableStateOf(Section.TOOLS) }
    val fromHistory = rememberSaveable { mutableStateOf(false) }
    val deleteAll = rememberSaveable { mutableStateOf(false) }
    val restoredReport = rememberSaveable { mutableStateOf(false) }
    val search = rememberSaveable { mutableStateOf("") }
    val query = model.query

    LaunchedEffect(section.value, query?.tool) { AndroidAnalytics.events.visible(section.value, query?.tool) }
    // Runs again only when launchTool changes. consumed() is called after the tool opens, so the
    // caller learns that the request was handled.
    LaunchedEffect(launchTool) {
        if (launchTool != null) {
            // These tools can be started from launcher shortcuts.
            if (launchTool in listOf(Tool.PING, Tool.PUBLIC_IP, Tool.SERVICE_MONITOR)) {
                activity.getSystemService(ShortcutManager::class.java)?.reportShortcutUsed(launchTool.name)
            }
            // Forcing TOOLS matters because back() closes a tool only when section is TOOLS.
            // Otherwise the first press would just switch sections and leave the tool open.
            section.value = Section.TOOLS
            toolboxOpenTool(model, restoredReport, fromHistory, launchTool)
            consumed()
        }
    }
    // Back is intercepted only while there is something to close. On the bare tool list, the
    // system handles it.
    BackHandler(section.value != Section.TOOLS || query != null) { toolboxBack(model, section, fromHistory) }
    if (deleteAll.value) AlertDialog(
        onDismissRequest = { deleteAll.value = false },
        confirmButton = {
            TextButton(onClick = {
                model.clearHistory()
                deleteAll.value = false
            }) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = { TextButton(onClick = { deleteAll.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.menu_section_history)) },
        text = { Text(stringResource(R.string.history_delete_all_confirm)) }
    )
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .background(colors.background)
            .safeDrawingPadding()
            .imePadding()
    ) {
        ToolboxContent(query, model, restoredReport, section, fromHistory, activity, search, deleteAll, this)
    }
}

// Clears both history flags, so a tool opened from the list or from a shortcut never counts as
// restored, and back returns to the tool list.
internal fun toolboxOpenTool(model: ToolboxModel, restoredReport: MutableState<Boolean>, fromHistory: MutableState<Boolean>, tool: Tool) {
    restoredReport.value = false
    fromHistory.value = false
    model.open(tool)
}

// An open tool closes first; it returns to the history list when it was opened from there.
internal fun toolboxBack(model: ToolboxModel, section: MutableState<Section>, fromHistory: MutableState<Boolean>) {
    if (section.value == Section.TOOLS && model.query != null) {
        model.change(null)
        if (fromHistory.value) section.value = Section.HISTORY
        fromHistory.value = false
        return
    }
    // With no tool open, any other section falls back to TOOLS. On TOOLS itself this changes
    // nothing.
    section.value = Section.TOOLS
}

/*
 * Builds the app's main screen from a fixed dark colour scheme and one composable that stacks a
 * header, a section tab row and the body of the chosen section. The caller owns every piece of UI
 * state (restored report, current section, from-history flag, search text, delete-all flag) and
 * passes it in as MutableState, so tab clicks, tool list handlers, history restores and the About
 * reset all write to the same holders. The Tools section switches between a two-pane and a
 * single-pane layout by available width. History rows hand a saved entry back to the model. The
 * About reset clears the model and every probe tool's ViewModel.
 */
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
    restoredReport: MutableState<Boolean>,
    section: MutableState<Section>,
    fromHistory: MutableState<Boolean>,
    activity: ComponentActivity,
    search: MutableState<String>,
    deleteAll: MutableState<Boolean>,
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
                    onClick = remember(section, item, fromHistory) {
                        {
                            selectSectionTab(
                                item,
                                section,
                                fromHistory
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
                                remember(restoredReport, fromHistory, model) {
                                    ToolboxOpenToolWide(
                                        model,
                                        restoredReport,
                                        fromHistory
                                    )
                                }
                            )
                        }
                        // The wide layout closes through closeQueryPanel and ToolboxBackWide,
                        // while the narrow layout uses closeToolPanel and ToolboxBackNarrow.
                        // Changing one pair does not affect the other.
                        if (query != null) {
                            ToolPanel(
                                query, model, restoredReport.value,
                                remember(restoredReport, model, query) {
                                    { closeQueryPanel(model, query, restoredReport) }
                                },
                                remember(section, model, fromHistory) {
                                    ToolboxBackWide(
                                        model,
                                        section,
                                        fromHistory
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
                            query, model, restoredReport.value,
                            remember(restoredReport, model, query) {
                                { closeToolPanel(model, query, restoredReport) }
                            },
                            remember(section, model, fromHistory) {
                                ToolboxBackNarrow(
                                    model,
                                    section,
                                    fromHistory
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
                            // without a query.
                            ToolList(
                                null,
                                search.value,
                                remember(search) {
                                    { t: String -> search.value = t }
                                },
                                remember(restoredReport, fromHistory, model) {
                                    ToolboxOpenToolNarrow(
                                        model,
                                        restoredReport,
                                        fromHistory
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
                            deleteAll.value = true
                        }
                    ) {
                        Icon(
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
                        click = remember(model, it, restoredReport, section, fromHistory) {
                            {
                                // The model gets the saved entry back first. All three state
                                // writes then happen in the same click, so the next frame shows
                                // the Tools tab with the restored report.
                                model.restore(it)
                                restoredReport.value = true
                                section.value = Section.TOOLS
                                fromHistory.value = true
                            }
                        })
                }
            }

            // Takes none of the shared state, so nothing here changes panel, search or section.
            Section.WEB -> WebTools()
            Section.ABOUT -> AboutScreen(
                remember(
                    model, activity, restoredReport,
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
                        // UI holders are reset last: the restored report closes and the search text
                        // empties, but section and fromHistory stay as they were.
                        restoredReport.value = false
                        search.value = ""
                    }
                })
        }
    }
}

// A tab click shows its section; back from there no longer returns to the history list.
private fun selectSectionTab(item: Section, section: MutableState<Section>, fromHistory: MutableState<Boolean>) {
    section.value = item
    fromHistory.value = false
}

// Rerun of a restored result (wide layout): the live screen comes back with the same query.
private fun closeQueryPanel(model: ToolboxModel, query: Query, restoredReport: MutableState<Boolean>) {
    restoredReport.value = false
    model.change(query)
}

// Rerun of a restored result (narrow layout), the same as closeQueryPanel.
private fun closeToolPanel(model: ToolboxModel, query: Query, restoredReport: MutableState<Boolean>) {
    restoredReport.value = false
    model.change(query)
}

/*
 * A selectable row composable that reads its colors straight from the fixed scheme above.
 * Typography still comes from MaterialTheme, but row colors do not follow the surrounding theme's
 * colors. Selection changes the row background to surfaceVariant and the title to primary.
 */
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

/*
 * Renders a screen of web tools: a JSON asset of tool groups is parsed once per context, each
 * group gets a localized title and a row per tool, and tapping a row opens the tool's URL with a
 * VIEW intent, showing a toast if no app can handle it. Also defines a composition local holding
 * an optional Tool, null unless a provider sets it.
 */
/**
 * Static local: composables read null unless an ancestor provides a value.
 */
val LocalAnalyticsTool = staticCompositionLocalOf<Tool?> { null }

// Lists the web tool groups from the bundled WebTools.json asset; each tool opens its page in the browser.
@Suppress("DEPRECATION") @Composable
private fun WebTools() {
    val context = LocalContext.current
    // Only the first locale counts, and any Chinese variant matches "zh".
    val chinese = LocalConfiguration.current.locales[0].language == "zh"
    // Keyed on context, so the asset is read and parsed once rather than on every recomposition; a
    // missing file or bad JSON throws here.
    val groups = remember(context) {
        val json = context.assets.open("WebTools.json").bufferedReader().use { it.readText() }
        JSONObject(json).getJSONArray("groups")
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (g in 0 until groups.length()) {
            val group = groups.getJSONObject(g)
            Text(group.getString(if (chinese) "name_zh" else "name_en"), color = colors.onSurface, style = MaterialTheme.typography.titleLarge)
            val tools = group.getJSONArray("tools")
            for (t in 0 until tools.length()) {
                val tool = tools.getJSONObject(t)
                val label = tool.getString(if (chinese) "zh" else "en")
                val toast = stringResource(R.string.open_web)
                val launch: () -> Unit = remember(tool, chinese, context) { {
                    // An "external" URL wins; otherwise one is built from the key, e.g. key "ping"
                    // in Chinese gives ".../ping_cn.html".
                    val url = tool.optString("external", "https://webtools.example/${tool.getString("key")}${if (chinese) "_cn" else ""}.html")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // With no browser installed, startActivity throws, so a toast is shown instead
                    // of crashing.
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, R.string.unavailable_browser, Toast.LENGTH_SHORT).show()
                    }
                } }
                ToolRow(label, toast, false, launch)
            }
        }
    }
}

/*
 * Shows a searchable list of tools in which each row can be opened or starred as a favourite.
 * Typing in the search field narrows the list, matching each tool's title, detail or name with
 * underscores read as spaces, and starred tools are listed first. Favourites live in Compose state
 * and are also written to shared preferences, so they last between launches.
 */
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
    }.sortedWith(ToolListComparator(favorites))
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

/*
 * Builds the screen for one selected diagnostic tool, plus a dropdown picker and small display
 * widgets. ToolPanel reads the current Query and a ToolboxModel. Tools in interactiveTools are
 * handed to their own screens, which record results through composition locals. Every other
 * tool gets a form here: each edit makes a copied Query and passes it to model.change, and one
 * button calls model.run or model.stop depending on model.running. Choice is the dropdown behind
 * the record-type, recent-target and method pickers, and the remaining functions are display
 * helpers that take their values from callers.
 */
/**
 * Draws the panel for query.tool. Every edit goes through model.change as a new Query copy, and
 * the panel itself never mutates query. back and reopen are only attached to buttons.
 */
@Composable
private fun ToolPanel(query: Query, model: ToolboxModel, restored: Boolean, reopen: () -> Unit, back: () -> Unit) {
    // Read here so the run button can clear focus, which hides the keyboard and ends text editing
    // before a run starts or stops.
    val focus = LocalFocusManager.current
    val tool = query.tool
    // Keyed by tool so switching tools starts from fresh state
    key(tool) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = back) { Text(stringResource(R.string.back)) }
            Text(
                stringResource(tool.title),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = colors.onBackground,
            )
            Text(stringResource(tool.detail), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (tool in interactiveTools) {
                // A restored panel with a saved result shows that output and a rerun button
                // instead of the live screen. If the result is blank, the live screen is shown as
                // usual.
                if (restored && model.result.isNotBlank()) {
                    if (query.input.isNotBlank()) Text(query.input)
                    DiagnosticOutput(query.input.ifBlank { stringResource(tool.title) }, model.result)
                    OutlinedButton(onClick = reopen) { Text(stringResource(R.string.rerun)) }
                    // Ends the Column body early, so nothing below is composed for the restored
                    // view.
                    return@Column
                }
                // Child screens record diagnostics through this lambda, which forwards (input,
                // text) to recordQuery. It is remembered on model and tool, so a new lambda
                // is made only when one of them changes.
                CompositionLocalProvider(LocalRecordDiagnostic provides remember(model, tool) {
                    { input, text -> recordQuery(
                        model, tool, input,
                        text,
                    ) }
                }, LocalAnalyticsTool provides tool) {
                    // The else branch gets the interactive tools not named in the first two
                    // branches, which are the probe tools: PING, TRACEROUTE, MTR, GLOBAL_PING and
                    // SPEED_TEST.
                    when (tool) {
                        Tool.PORT_SCAN -> PortChecksScreen(query.input)
                        Tool.SERVICE_MONITOR -> ServiceMonitorScreen()
                        // The screen key is the lowercased enum name, e.g. Tool.PING_SWEEP becomes
                        // "ping_sweep".
                        Tool.LAN_SCAN, Tool.BONJOUR, Tool.NETWORK_WATCH, Tool.WOL, Tool.PING_SWEEP, Tool.NETWORK_INFO -> LanToolsScreen(tool.name.lowercase())
                        else -> {
                            // Inputs from this tool's history, in history order, with blanks and
                            // duplicates kept.
                            val recent = model.history.filter { h -> h.query.tool == tool }.map { h -> h.query.input }
                            ProbeToolsScreen(tool = tool.name.lowercase(), initialTarget = query.input, recentTargets = recent)
                        }
                    }
                }
                // Skips the generic form below, which is only for tools outside interactiveTools.
                return@Column
            }
            // PUBLIC_IP and IPV6 get no target field. For other tools, every keystroke replaces
            // the query through model.change, and the field is locked while a run is in progress.
            if (tool != Tool.PUBLIC_IP && tool != Tool.IPV6) OutlinedTextField(
                value = query.input,
                onValueChange = remember(model, query) {
                    { value: String -> limitQueryInput(model, query, value) }
                },
                modifier = Modifier.fillMaxWidth().testTag("input"),
                enabled = !model.running,
                label = { Text(stringResource(tool.inputLabel)) },
                placeholder = { Text(tool.example) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            // The record type is picked from the values of Diagnostics.recordTypes and stored
            // uppercased, e.g. "aaaa" becomes "AAAA".
            if (tool == Tool.DNS) Choice(stringResource(R.string.record_type), query.type, Diagnostics.recordTypes.values.toList(), !model.running, onSelect = remember(model, query) {
                { value ->
                    model.change(query.copy(type = value.uppercase()))
                }
            })
            // Resolver options are shown for forward and reverse lookups and write back through
            // the same model.change.
            if (tool == Tool.DNS || tool == Tool.REVERSE) LookupResolverOptions(query, !model.running, model::change)
            // Builds the recent targets for this tool: non-blank, not equal to the current input,
            // de-duplicated, and at most five. Example: history inputs a, b, a, c with current
            // input b give a, c. If the list is empty, takeIf returns null and no picker is drawn.
            if (tool != Tool.PUBLIC_IP && tool != Tool.IPV6) model.history
                .filter { item -> item.query.tool == tool && item.query.input.isNotBlank() && item.query.input != query.input }
                .map { item -> item.query.input }
                .distinct()
                .take(5)
                .takeIf(List<String>::isNotEmpty)
                ?.let { values ->
                    Choice(
                        stringResource(R.string.recent_targets), "…", values, !model.running,
                        onSelect = remember(model, query) { { value -> setQueryInput(model, query, value) } },
                    )
                }
            if (tool == Tool.HTTP) {
                Choice(stringResource(R.string.method), query.method, listOf("GET", "HEAD", "POST"), !model.running, onSelect = remember(model, query) { { value -> model.change(query.copy(method = value)) } })
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = query.follow, onCheckedChange = remember(model, query) {
                        { checked -> model.change(query.copy(follow = checked)) }
                    }, enabled = !model.running)
                    Text(stringResource(R.string.request_redirects), color = colors.onBackground)
                }
            }
            // One button both starts and cancels. The click reads model.running at the moment of
            // the click, not when the lambda was remembered.
            Button(onClick = remember(focus, model) {
                {
                    focus.clearFocus()
                    if (model.running) model.stop() else model.run()
                }
            }, modifier = Modifier.testTag("run")) {
                // While running, the button shows a small spinner before the cancel label.
                if (model.running) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = colors.onPrimary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(stringResource(if (model.running) R.string.cancel else R.string.run))
            }
            // An error and a result can both be shown at once. The result is titled with the
            // input, or with the tool title when the input is blank.
            if (model.error.isNotBlank()) Text(model.error, color = colors.error, modifier = Modifier.testTag("error"))
            if (model.result.isNotBlank()) DiagnosticOutput(query.input.ifBlank { stringResource(tool.title) }, model.result)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Dropdown picker whose open state is local to this call. Choosing an item closes the menu first
 * and then passes the raw option string to onSelect. The literal "Local DNS" is shown as a
 * localized label, but the unlocalized text is what gets selected.
 */
@Composable
fun Choice(title: String, value: String, options: List<String>, enabled: Boolean, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = enabled, modifier = Modifier) {
            // The title is uppercased and joined to the current value, e.g. "METHOD: GET".
            Text("${title.uppercase()}: ${if (value == "Local DNS") stringResource(R.string.diagnostic_local_dns) else value}")
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(if (option == "Local DNS") stringResource(R.string.diagnostic_local_dns) else option) },
                    onClick = {
                        open = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}

/**
 * Draws a ring gauge with a percentage and a value in the middle. The ring clamps progress to
 * 0..1, but the percentage uses the raw value, so 1.3 draws a full ring labelled "130%". A "
 * tok/s" suffix is removed from value, so "42 tok/s" shows as "42".
 */
@Composable
private fun MetricRing(title: String, value: String, progress: Float, subtitle: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.Center) {
            CircularProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.size(86.dp), color = color, strokeWidth = 6.dp, trackColor = colors.outline.copy(0.6f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${(progress * 100).toInt()}%", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text(value.replace(" tok/s", ""), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
            }
        }
        Text(title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
    }
}

/**
 * Draws a bar chart of at most the last ten values. Each bar's height is value/peak clamped to
 * 0.04..1, so with peak 50 a value of 25 fills half the height and 0 still shows a 4% stub. An
 * empty list draws a single full-height bar.
 */
@Composable
private fun Sparkbars(values: List<Float>, peak: Float, modifier: Modifier = Modifier) {
    Row(
        modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(56.dp)
            .border(1.dp, colors.outline.copy(0.55f))
            .background(colors.background)
            .padding(6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        (if (values.isEmpty()) listOf(peak) else values).takeLast(10).forEach { value ->
            Box((value / peak).coerceIn(0.04f, 1f).let { Modifier.fillMaxHeight(it) }.width(3.dp).background(colors.onBackground))
            // Gap after each bar, so the row ends with a trailing gap.
            Spacer(Modifier.width(3.dp))
        }
    }
}

/**
 * Heading text prefixed with "$ " and a space, padded 16dp on each side.
 */
@Composable
private fun SectionTitle(title: String, modifier: Modifier = Modifier) = Text("\$ $title", color = colors.onBackground, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = modifier.padding(horizontal = 16.dp))

/**
 * Maps a status word to a localized label, ignoring case. Both "wifi" and "wi-fi" give the Wi-Fi
 * label, and any unrecognized status falls back to state_connected.
 */
@Composable
private fun stateDetail(status: String): String = stringResource(
    when (status.lowercase()) {
        "on-device" -> R.string.state_on_device
        "cellular" -> R.string.state_cellular
        "wifi", "wi-fi" -> R.string.state_wifi
        "available" -> R.string.state_available
        "unavailable" -> R.string.state_unavailable
        "ready" -> R.string.state_ready
        "running" -> R.string.state_running
        "cold" -> R.string.state_cold
        else -> R.string.state_connected
    },
)

/**
 * One item in a tab row; each tab takes an equal weighted share of the row width. It is selectable
 * with the Tab role for accessibility and shows no press indication. The selected tab uses the
 * stronger color and bold text.
 */
@Composable
fun RowScope.Tab(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Column(Modifier.weight(1f).fillMaxHeight().selectable(
        selected = selected,
        onClick = onClick,
        role = Role.Tab,
        interactionSource = interaction,
        indication = null,
    ), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(icon, contentDescription = null, tint = if (selected) colors.onBackground else colors.onSurfaceVariant, modifier = Modifier.size(22.dp))
        Text(label, color = if (selected) colors.onBackground else colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

/*
 * Wraps tool-panel edits as Query copies with one field replaced, handed to the model's change,
 * and records results of the interactive screens.
 */
// Query-update callbacks used by the tool panel.

private fun recordQuery(model: ToolboxModel, tool: Tool, input: String, text: String) {
    // Builds a fresh Query from only tool and input; the text goes to record as a separate
    // argument.
    model.record(Query(tool, input), text)
}

private fun limitQueryInput(model: ToolboxModel, query: Query, value: String) {
    // Keeps only the first 4096 characters, so a 5000-character paste stores 4096 and shorter
    // input passes unchanged.
    model.change(query.copy(input = value.take(4096)))
}

private fun setQueryInput(model: ToolboxModel, query: Query, value: String) {
    model.change(query.copy(input = value))
}

// Publishes the launcher shortcuts; each opens MainActivity with its tool's name as the TOOL extra
// and carries that name as its id, which reportShortcutUsed names.
private fun registerShortcuts(activity: ComponentActivity) {
    val manager = activity.getSystemService(ShortcutManager::class.java) ?: return
    manager.dynamicShortcuts = listOf(Tool.PING, Tool.PUBLIC_IP, Tool.SERVICE_MONITOR).map { tool ->
        ShortcutInfo.Builder(activity, tool.name)
            .setShortLabel(activity.getString(tool.title))
            .setIcon(android.graphics.drawable.Icon.createWithResource(activity, R.drawable.app_icon))
            .setIntent(Intent(Intent.ACTION_VIEW, null, activity, MainActivity::class.java).putExtra("com.ralrero.telcoaio.android.TOOL", tool.name))
            .build()
    }
}
