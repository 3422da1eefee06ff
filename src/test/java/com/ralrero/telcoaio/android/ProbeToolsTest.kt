/*
 * Runs each probe tool through the real screen. run() takes the tool's ProbeToolsModel from the
 * activity under the key "probe-" plus the lowercased enum name and lets the test change it first.
 * It then searches for the tool, opens it, fills it in, runs it, and polls until the model stops
 * with a report. Tests then check the result node's text and the model's samples or hops. The
 * remote tools are pointed, through ProbeRemote, at the base URLs of GlobalpingStandIn and
 * SpeedStandIn, which are closed when each test ends.
 */
package com.ralrero.telcoaio.android

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.ralrero.telcoaio.stubs.GlobalpingStandIn
import com.ralrero.telcoaio.stubs.SpeedStandIn
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Each probe job opened from the tool list and run on this machine: the ping stand-in and loopback stand-in servers.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProbeToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)

    // Opens the tool from the list, types the target (if any), presses Run and waits for the finished report.
    private fun run(tool: Tool, target: String?, setUp: (ProbeToolsModel) -> Unit = {}): ProbeToolsModel {
        // setUp only takes effect if the screen uses this same key, since any other key would give
        // a separate model.
        val model = ViewModelProvider(rule.activity).get("probe-" + tool.name.lowercase(), ProbeToolsModel::class.java)
        setUp(model)
        rule.onNodeWithTag("tool-search").performTextInput(text(tool.title))
        rule.onNodeWithTag("row-" + text(tool.title)).performClick()
        // The target field is found by its set-text action together with the text "Target".
        if (target != null) rule.onNode(hasSetTextAction() and hasText("Target")).performTextInput(target)
        // For traceroute, the screen's single toggleable control is clicked once before the run.
        if (tool == Tool.TRACEROUTE) rule.onNode(isToggleable()).performClick()
        // Run may sit below the visible area, so it is scrolled to first.
        rule.onNodeWithText(text(R.string.run)).performScrollTo().performClick()
        // The main looper's clock is Robolectric's: move it with real time so delays on the main dispatcher fire.
        var last = System.nanoTime()
        rule.waitUntil(30_000) {
            val now = System.nanoTime()
            // Moves the looper clock forward by the real time that has passed since the previous
            // poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            // Done only when the run has stopped and left a non-blank report.
            !model.running && model.report.isNotBlank()
        }
        return model
    }

    /**
     * Matches a substring of the result node's text.
     */
    private fun shows(part: String) = rule.onNodeWithTag("result").assert(hasText(part, substring = true))

    @Test fun pingsFiveTimes() {
        // On loopback, every sample must be a REPLY.
        assertTrue(run(Tool.PING, "127.0.0.1").samples.all { it.kind == EchoKind.REPLY })
        shows("Sent 5 · shown 5 · replies 5")
        shows("P50 / P95 / P99")
        rule.onNodeWithText(text(R.string.probe_chart)).assertExists()
    }

    // Loopback is no public address, so no hop is located and the note says so; no map is drawn.
    @Test fun tracesWithGeolocationOption() {
        // single() throws unless the trace has exactly one hop, and that hop has no place.
        assertTrue(run(Tool.TRACEROUTE, "127.0.0.1").hops.single().place == null)
        shows("1.  127.0.0.1  ·  ${text(R.string.probe_destination)}")
        shows(text(R.string.probe_no_geo))
        rule.onNodeWithText(text(R.string.probe_map)).assertDoesNotExist()
    }

    @Test fun mergesFiveMtrRounds() {
        // The five MTR rounds merge into five samples on the one hop.
        assertTrue(run(Tool.MTR, "127.0.0.1").hops.single().samples.size == 5)
        shows("127.0.0.1  ·  ${text(R.string.probe_destination)}  ·  5/5")
    }

    @Test fun pingsFromGlobalProbes() { GlobalpingStandIn().use { stand ->
        run(Tool.GLOBAL_PING, "127.0.0.1") { it.remote = ProbeRemote(globalBase = stand.base.toHttpUrl(), pollMs = 200) }
        // Each of the three sites must report its answer as Loopback.
        for (site in listOf("San Jose · US", "Frankfurt · DE", "Singapore · SG")) shows("$site · Loopback")
        shows("${text(R.string.probe_loss)}  0")
    } }

    @Test fun measuresSpeed() { SpeedStandIn(mbps = 8.0).use { stand ->
        val model = run(Tool.SPEED_TEST, null) { it.remote = ProbeRemote(speedBase = stand.base.toHttpUrl(), transferSizes = listOf(1_000_000)) }
        // The report is the assertion message, so it is printed if the run fails.
        assertTrue(model.report, model.error.isEmpty() && model.report.contains("Mbps"))
        shows(text(R.string.probe_bloat))
        shows(text(R.string.speed_down_latency))
    } }
}
