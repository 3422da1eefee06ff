/*
 * Runs the port scan tool end to end against loopback sockets. It replaces the shared, mutable
 * commonPorts list with two entries: one port held by a listening ServerSocket and one that was
 * bound and released. The finally block puts the defaults back so later tests see them. The test
 * first checks that an invalid host shows the invalid-host message. It then checks that a real run
 * lists each port with its state and that the scan is saved to history.
 */
package com.ralrero.telcoaio.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PortChecksTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun scanFindsTheListeningPortAndRefusesBadHosts() {
        // Binding port 0 picks a free port, and closing it at once leaves a port with nothing
        // listening during the scan.
        val closed = ServerSocket(0).use { it.localPort }
        // The defaults are copied before the list is cleared, because commonPorts is changed in
        // place.
        val defaults = commonPorts.toList()
        // The socket is bound to loopback with a backlog of 5 and stays open for the whole block,
        // so the HTTP entry's port answers.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { listening ->
            commonPorts.clear()
            commonPorts += listOf(R.string.port_http to listening.localPort, R.string.port_ssh to closed)
            try {
                val title = rule.activity.getString(Tool.PORT_SCAN.title)
                rule.onNodeWithTag("tool-search").performTextInput(title)
                rule.onNodeWithTag("row-$title").performClick()
                // The host field is taken to be the only node on this screen with a set-text
                // action.
                val host = rule.onNode(hasSetTextAction())
                host.performTextInput("bad host!")
                rule.onNodeWithTag("lan_run").performClick()
                val invalid = rule.activity.getString(R.string.invalid_host)
                // Bad input must surface as on-screen text, not as an exception reaching the test.
                rule.waitUntil(5_000) { rule.onAllNodesWithText(invalid).fetchSemanticsNodes().isNotEmpty() }
                host.performTextReplacement("127.0.0.1")
                rule.onNodeWithTag("lan_run").performClick()
                rule.waitUntil(10_000) { rule.onAllNodesWithTag("lan_result").fetchSemanticsNodes().isNotEmpty() }
                // The result is one text whose lines are split apart, one line per port.
                val lines = rule.onNodeWithTag("lan_result").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString().lines()
                // The part after the last " · " on each line is dropped before comparing, so only
                // name, port and state are checked, in commonPorts order.
                assertEquals(listOf("HTTP · ${listening.localPort} open", "SSH · $closed closed"), lines.map { it.substringBeforeLast(" · ") })
                val entry = ViewModelProvider(rule.activity)[ToolboxModel::class.java].history.first()
                // The first history entry must be this scan, with the host as its target.
                assertEquals(Query(Tool.PORT_SCAN, "127.0.0.1"), entry.query)
            } finally {
                commonPorts.clear()
                commonPorts += defaults
            }
        }
    }
}
