/*
 * Draws the app's single top-level screen and shows either a section or one tool page, depending
 * on the model's current query. Saveable local flags hold the visible section, whether the open
 * tool came from history, the delete-all dialog and the chosen category, so all of them survive
 * configuration changes. A tool requested from outside arrives as launchTool, opens once and is
 * acknowledged through consumed. Back presses close the open tool first and then the section. Each
 * change of section or tool is reported to analytics.
 */
package com.ralrero.telcoaio.android

import android.content.pm.ShortcutManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

private val colors: ColorScheme = lightColorScheme()

@Composable private fun Toolbox(model: ToolboxModel, launchTool: Tool?, consumed: () -> Unit) {
    val activity = LocalActivity.current as ComponentActivity
    var section by rememberSaveable { mutableStateOf(Section.TOOLS) }
    var fromHistory by rememberSaveable { mutableStateOf(false) }
    var deleteAll by rememberSaveable { mutableStateOf(false) }
    var historyShared by rememberSaveable { mutableStateOf(false) }
    var categoryName by rememberSaveable { mutableStateOf("") }
    val query = model.query

    // Clears both history flags, so a tool opened from the list or from a shortcut never counts as
    // restored, and back returns to the tool list.
    fun openTool(tool: Tool) {
        historyShared = false
        fromHistory = false
        model.open(tool)
    }

    // An open tool closes first; it returns to the history list when it was opened from there.
    fun back() {
        if (section == Section.TOOLS && model.query != null) {
            model.change(null)
            if (fromHistory) section = Section.HISTORY
            fromHistory = false
            return
        }
        // With no tool open, any other section falls back to TOOLS. On TOOLS itself this changes
        // nothing.
        section = Section.TOOLS
    }

    LaunchedEffect(section, query?.tool) { AndroidAnalytics.events.visible(section, query?.tool) }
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
            section = Section.TOOLS
            openTool(launchTool)
            consumed()
        }
    }
    // Back is intercepted only while there is something to close. On the bare tool list, the
    // system handles it.
    BackHandler(section != Section.TOOLS || query != null) { back() }
    if (deleteAll) AlertDialog(
        onDismissRequest = { deleteAll = false },
        confirmButton = {
            TextButton(onClick = {
                model.clearHistory()
                deleteAll = false
            }) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = { TextButton(onClick = { deleteAll = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.menu_section_history)) },
        text = { Text(stringResource(R.string.history_delete_all_confirm)) }
    )
    BoxWithConstraints(
        Modifier.Companion.fillMaxSize()
            .background(colors.background)
            .safeDrawingPadding()
            .imePadding()
    ) {
        val route = query
        // An open query overrides the section. The section value is kept and shows again when the
        // tool closes.
        if (route == null) {
            when (section) {
                Section.TOOLS -> ToolList(model, categoryName, { categoryName = it }) { tool ->
                    openTool(tool)
                }

                Section.LOGS -> Logs()
                // Setting fromHistory makes back return here. historyShared is passed on to the
                // service monitor page.
                Section.HISTORY -> History(model, onRestore = {
                    historyShared = true
                    fromHistory = true
                    section = Section.TOOLS
                }) { deleteAll = true }
                Section.SETTINGS -> Settings()
            }
        } else when (route.tool) {
            Tool.DOMAIN -> NetworkToolPage(model, route.input, NetTool.DOMAIN, NetTool.DOMAIN.title)
            Tool.PORT -> PortTool(model, route.input)
            Tool.PING -> NetworkToolPage(model, route.input, NetTool.PING, NetTool.PING.title)
            Tool.SSL -> NetworkToolPage(model, route.input, NetTool.SSL, NetTool.SSL.title)
            Tool.TRACEROUTE -> NetworkToolPage(model, route.input, NetTool.TRACEROUTE, NetTool.TRACEROUTE.title)
            // PUBLIC_IP ignores route.input and always passes null.
            Tool.PUBLIC_IP -> NetworkToolPage(model, null, NetTool.PUBLIC_IP, NetTool.PUBLIC_IP.title)
            Tool.SERVICE_MONITOR -> ServiceMonitorPage(activity, model, route.input, historyShared)
        }
    }
}
