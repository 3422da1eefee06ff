/*
 * Renders a screen of web tools: a JSON asset of tool groups is parsed once per context, each
 * group gets a localized title and a row per tool, and tapping a row opens the tool's URL with a
 * VIEW intent, showing a toast if no app can handle it. Also defines a light color scheme used for
 * text here and a composition local holding an optional Tool, null unless a provider sets it.
 */
package com.ralrero.telcoaio.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal val colors: ColorScheme = lightColorScheme()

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
