/*
 * Gates usage events behind consent: enable installs an event sink and logs launch once, and
 * disable removes it and bumps a generation counter. visible reports screen and tool views only
 * when the shown key changes, and measure wraps a tool run with start and result events. A result
 * is dropped if consent was withdrawn during the run.
 */
package com.ralrero.telcoaio.android

import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

class UsageEvents {
    private var emit: ((String, Map<String, String>) -> Unit)? = null
    /**
     * This flag is not reset by disable, so re-enabling never logs app_launch again.
     */
    private var loggedLaunch = false
    private var shownKey: String? = null
    private var consentGeneration = 0

    fun enable(destination: (String, Map<String, String>) -> Unit) {
        emit = destination
        if (!loggedLaunch) {
            destination("app_launch", emptyMap())
            loggedLaunch = true
        }
    }

    fun disable() {
        consentGeneration++
        emit = null
        // Clearing the key makes the first view after re-enabling be reported even if unchanged.
        shownKey = null
    }

    fun visible(section: Section, tool: Tool?) {
        val destination = emit ?: return
        // A tool only counts while the TOOLS section is shown; otherwise the key is the section's
        // lowercased name.
        val activeTool = tool?.takeIf { section == Section.TOOLS }
        val key = activeTool?.usageKey ?: section.name.lowercase()
        if (shownKey == key) return
        shownKey = key
        if (activeTool != null) {
            destination("tool_open", mapOf("tool_key" to key, "tool" to key))
        }
        destination(
            "screen_view",
            mapOf("screen_name" to key, "screen_class" to "NativeToolScreen")
        )
    }

    suspend fun <T> measure(tool: Tool?, block: suspend () -> T): T {
        val destination = emit
        // Without a sink or a tool, the block runs with no events.
        if (destination == null || tool == null) return block()
        val startGeneration = consentGeneration
        val parameters = mapOf(
            "tool_key" to tool.usageKey,
            "tool" to tool.usageKey,
            "entry_point" to "ui",
        )
        destination("tool_start", parameters)
        return try {
            block().also {
                if (startGeneration == consentGeneration) {
                    destination("tool_result", parameters + ("outcome" to "success"))
                }
            }
        } catch (cause: Throwable) {
            // Results are only reported while consent from the start of the run still holds.
            if (startGeneration == consentGeneration) {
                // TimeoutCancellationException subclasses CancellationException, so it must be
                // matched first to be classed as a timeout.
                val outcome = when (cause) {
                    is TimeoutCancellationException, is InterruptedIOException -> "timeout"
                    is CancellationException -> "cancelled"
                    else -> "failure"
                }
                destination("tool_result", parameters + ("outcome" to outcome))
            }
            // Rethrowing keeps failures and cancellation reaching the caller.
            throw cause
        }
    }
}

/**
 * Tools not listed here fall back to their lowercased enum name.
 */
val Tool.usageKey: String
    get() = when (this) {
        Tool.DNS -> "dns_lookup"
        Tool.REVERSE -> "reverse_dns"
        Tool.TLS -> "tls_inspect"
        Tool.SUBNET -> "subnet_calc"
        Tool.NETWORK_INFO -> "info"
        else -> name.lowercase()
    }
