/*
 * Plain JUnit checks of UsageEvents, whose sink from enable writes into a local log. names()
 * returns the logged event names and clears the log, so each assertion sees only events since the
 * previous call. The tests check three things: app_launch is sent once, screen views are sent only
 * when the section or tool changes, and measure logs one outcome per run, which disabling during a
 * run suppresses.
 */
package com.ralrero.telcoaio.android

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageEventsTest {
    private val events = UsageEvents()
    private val log = mutableListOf<Pair<String, Map<String, String>>>()
    private fun names() = log.map { it.first }.also { log.clear() }

    @Test fun launchOnceAndViewsOnlyOnChange() {
        // Nothing is logged before enable, and the first visible after enable still gives a view.
        events.visible(Section.TOOLS, null)
        events.enable { name, fields -> log += name to fields }
        // Enabling twice still gives only one app_launch.
        events.enable { name, fields -> log += name to fields }
        events.visible(Section.TOOLS, null)
        events.visible(Section.TOOLS, null)
        events.visible(Section.TOOLS, Tool.DNS)
        events.visible(Section.ABOUT, Tool.DNS)
        // The repeated TOOLS view is sent once. Opening DNS adds tool_open and a view named
        // dns_lookup, and a new section with the same tool adds another view.
        assertEquals(listOf("tools", "dns_lookup", "about"), log.filter { it.first == "screen_view" }.map { it.second["screen_name"] })
        assertEquals(listOf("app_launch", "screen_view", "tool_open", "screen_view", "screen_view"), names())
        events.disable()
        // Enabling again after disable sends no second app_launch.
        events.enable { name, fields -> log += name to fields }
        events.visible(Section.ABOUT, null)
        assertEquals(listOf("screen_view"), names())
    }

    @Test fun runsReportTheirOutcomeUnlessConsentIsWithdrawn() = runBlocking {
        events.enable { name, fields -> log += name to fields }
        log.clear()
        events.measure(Tool.PING) { 1 }
        runCatching { events.measure(Tool.PING) { error("down") } }
        runCatching { events.measure(Tool.PING) { throw SocketTimeoutException() } }
        // withTimeout cancels with TimeoutCancellationException, which is counted as timeout like
        // SocketTimeoutException; a plain CancellationException counts as cancelled.
        runCatching { withTimeout(10) { events.measure(Tool.PING) { delay(5_000) } } }
        runCatching { events.measure(Tool.PING) { throw CancellationException() } }
        assertEquals(listOf("success", "failure", "timeout", "timeout", "cancelled"), log.mapNotNull { it.second["outcome"] })
        // Five runs each give two events tagged ping: tool_start and the outcome.
        assertEquals(10, log.count { it.second["tool_key"] == "ping" })
        log.clear()
        // Disabling inside the block lets tool_start through but drops the outcome and the
        // following view.
        events.measure(Tool.TLS) { events.disable(); 1 }
        events.visible(Section.HISTORY, null)
        assertEquals(listOf("tool_start"), names())
    }
}
