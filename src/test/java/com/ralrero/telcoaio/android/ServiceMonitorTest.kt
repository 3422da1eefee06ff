/*
 * Runs the service monitor tool against a local HTTP server from the JDK's com.sun.net.httpserver.
 * The shared monitoredServices list is swapped for three entries: one answering 200, one answering
 * 503, and one pointing at a released port. The finally block restores the list and stops the
 * server. The test reads the result lines in list order and checks that the run was saved to
 * history.
 */
package com.ralrero.telcoaio.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ServiceMonitorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun monitorReportsStatusesAndRefusals() {
        // Answers each request with the status its path names.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        // The path "/503" trimmed of slashes gives 503, and -1 sends no body. A path that is not a
        // number makes the handler throw.
        server.createContext("/") { it.sendResponseHeaders(it.requestURI.path.trim('/').toInt(), -1); it.close() }
        server.start()
        // A port that was bound and released, expected to refuse connections.
        val closed = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:${server.address.port}"
        // The defaults are copied before the list is changed in place.
        val defaults = monitoredServices.toList()
        monitoredServices.clear()
        // Existing name resources are reused, so the names shown come from them while the URLs
        // point at loopback.
        monitoredServices += listOf(
            R.string.service_google to "$base/200", R.string.service_github to "$base/503",
            R.string.service_apple to "http://127.0.0.1:$closed/",
        )
        try {
            val title = rule.activity.getString(Tool.SERVICE_MONITOR.title)
            rule.onNodeWithTag("tool-search").performTextInput(title)
            rule.onNodeWithTag("row-$title").performClick()
            rule.onNodeWithTag("lan_run").performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithTag("lan_result").fetchSemanticsNodes().isNotEmpty() }
            val lines = rule.onNodeWithTag("lan_result").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString().lines()
            // The part after the last " · " is not compared; only the name and the HTTP status are
            // checked.
            assertEquals(listOf("Google · HTTP 200", "GitHub · HTTP 503"), lines.take(2).map { it.substringBeforeLast(" · ") })
            // The refused entry's line must contain the host and port it failed to reach.
            assertTrue(lines[2], lines[2].startsWith("Apple · ") && "127.0.0.1:$closed" in lines[2])
            val entry = ViewModelProvider(rule.activity)[ToolboxModel::class.java].history.first()
            assertEquals(Tool.SERVICE_MONITOR, entry.query.tool)
        } finally {
            monitoredServices.clear()
            monitoredServices += defaults
            server.stop(0)
        }
    }
}
