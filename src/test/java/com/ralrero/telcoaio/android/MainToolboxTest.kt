/*
 * Drives MainActivity under Robolectric through Compose semantics, finding each tool row by the
 * tag "row-" plus the tool's localized title. Sort order is compared by each row's vertical
 * position in the root. The tests cover several areas: the list and its search filter, favourites
 * kept in shared preferences, the history flow through ToolboxModel, a web tool that starts a view
 * intent, and the report encoder for TXT, CSV and JSON. The rule starts a new activity for each
 * test.
 */
package com.ralrero.telcoaio.android

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainToolboxTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The tag is built from the resource string, so it follows the current locale rather than the
     * enum name.
     */
    private fun row(tool: Tool) = rule.onNodeWithTag("row-" + rule.activity.getString(tool.title))
    /**
     * Gives the row's top in root coordinates, where a smaller value means higher on screen.
     * fetchSemanticsNode fails if the row is not shown.
     */
    private fun top(tool: Tool) = row(tool).fetchSemanticsNode().positionInRoot.y

    @Test fun listShowsEveryToolAndSearchNarrowsIt() {
        // Before any filter, every Tool entry must have a row.
        Tool.entries.forEach { row(it).assertExists() }
        // The test expects "ping" to keep both ping tools and hide DNS, so search filters on the
        // title text.
        rule.onNodeWithTag("tool-search").performTextInput("ping")
        row(Tool.PING).assertExists(); row(Tool.PING_SWEEP).assertExists()
        row(Tool.DNS).assertDoesNotExist()
    }

    @Test fun favouriteSortsFirstAndPersists() {
        // Without favourites DNS sits above DNS benchmark; the rest of the test checks that
        // favouriting the benchmark reverses this.
        assertTrue(top(Tool.DNS) < top(Tool.DNS_BENCHMARK))
        rule.onNodeWithTag("tool-search").performTextInput("benchmark")
        row(Tool.DNS).assertDoesNotExist()
        // With the search narrowed to the benchmark, the first favourite button found is taken to
        // be on its row.
        rule.onAllNodesWithContentDescription("Add to favourites")[0].performClick()
        rule.onNodeWithTag("tool-search").performTextClearance()
        assertTrue(top(Tool.DNS_BENCHMARK) < top(Tool.DNS))
        // Favourites persist as enum names in the string set "tools" of the "tool_favorites" file;
        // mode 0 is MODE_PRIVATE.
        assertEquals(setOf("DNS_BENCHMARK"), rule.activity.getSharedPreferences("tool_favorites", 0).getStringSet("tools", null))
    }

    @Test fun subnetResultGoesToHistoryRestoresRerunsAndDeletes() {
        // AndroidViewModelFactory keeps the first test's Application, so its store may hold older entries.
        val model = ViewModelProvider(rule.activity)[ToolboxModel::class.java]
        // The model is touched on the UI thread, and the test starts from an empty history.
        rule.runOnUiThread { model.clearHistory() }
        row(Tool.SUBNET).performClick()
        rule.onNodeWithTag("input").performTextInput("192.168.1.10/24")
        rule.onNodeWithTag("run").performClick()
        // The result may arrive after the click returns, so the test polls for up to ten seconds
        // until a result node exists.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("result").fetchSemanticsNodes().isNotEmpty() }
        // A /24 mask keeps the first three octets of the address and sets the last to all ones, so
        // the broadcast address ends in .255.
        rule.onNodeWithTag("result").assertTextContains("Broadcast\n192.168.1.255", substring = true)
        rule.onNodeWithText("Back").performClick()
        // record adds a saved entry directly, without running the port scan, giving one entry of
        // each kind.
        rule.runOnUiThread { model.record(Query(Tool.PORT_SCAN, "localhost"), "saved scan") }
        rule.onNodeWithText("History").performClick()
        // History rows are tagged by their query target; opening the subnet entry restores its
        // input field and its result.
        rule.onNodeWithTag("row-192.168.1.10/24").performClick()
        rule.onNodeWithTag("input").assertExists()
        rule.onNodeWithTag("result").assertTextContains("192.168.1.255", substring = true)
        rule.onNodeWithText("Back").performClick()
        // An interactive tool's saved result shows with Rerun, which brings back its live screen.
        rule.onNodeWithTag("row-localhost").performClick()
        rule.onNodeWithText("saved scan").assertExists()
        rule.onNodeWithText("Rerun").performClick()
        rule.onNodeWithText("saved scan").assertDoesNotExist()
        rule.onNodeWithText("Back").performClick()
        // Delete all needs a confirmation. After it, both the screen and the stored file must be
        // empty.
        rule.onNodeWithText("Delete all").performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("No saved results yet").assertExists()
        // A new History on the same application reads what was persisted, not what the model holds
        // in memory.
        assertEquals(emptyList<SavedResult>(), History(model.getApplication()).load())
    }

    @Test fun webToolOpensViewIntent() {
        rule.onNodeWithText("Web").performClick()
        // The row can be below the visible part of the list, so it is scrolled into view before
        // the click.
        rule.onNodeWithTag("row-TLS server test (SSL Labs)").performScrollTo().performClick()
        // Robolectric records started intents instead of launching them, so the test can inspect
        // the one the click produced.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.ssllabs.com/ssltest/", started.dataString)
    }

    @Test fun reportFormatsEncodeLabelAndValue() {
        // TXT is the label, a blank line, then the value.
        assertEquals("host\n\n1 ms", encodeReport("TXT", "host", "1 ms"))
        // CSV has a header and CRLF line ends, quotes every field and doubles inner quotes, so say
        // "hi" becomes "say ""hi""".
        assertEquals("target,result\r\n\"say \"\"hi\"\"\",\"a,b\"\r\n", encodeReport("CSV", "say \"hi\"", "a,b"))
        // The JSON is parsed back, so key order and spacing do not matter; only the "target" and
        // "result" values are checked.
        JSONObject(encodeReport("JSON", "host", "1 ms")).let { assertEquals("host", it.getString("target")); assertEquals("1 ms", it.getString("result")) }
    }
}
