/*
 * Holds private top-level values shared by this file's composables: a dark Material 3 colour
 * scheme, a fixed set of tools, and a static composition local whose default is null, so a change
 * to its provided value recomposes everything under the provider.
 */
package com.ralrero.telcoaio.android

import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Dark colour scheme; roles not set here keep the Material 3 defaults.
private val colors = darkColorScheme(
    primary = Color(0xFF7EC8FF),
    onPrimary = Color(0xFF081625),
    background = Color(0xFF080D16),
    onBackground = Color(0xFFEEF4FF),
    surface = Color(0xFF101825),
    onSurface = Color(0xFFEEF4FF),
    surfaceVariant = Color(0xFF152031),
    onSurfaceVariant = Color(0xFFA1B0C5),
)

/**
 * Membership test only: as a Set, listing order carries no meaning, and any tool left out counts
 * as not interactive.
 */
private val interactiveTools = setOf(
    Tool.PING, Tool.TRACEROUTE, Tool.MTR, Tool.SPEED_TEST, Tool.GLOBAL_PING,
    Tool.PORT_SCAN, Tool.SERVICE_MONITOR, Tool.NETWORK_INFO, Tool.BONJOUR,
    Tool.NETWORK_WATCH, Tool.WOL, Tool.PING_SWEEP, Tool.LAN_SCAN,
)

// Tool that analytics events are attributed to; null when none is provided.
private val LocalAnalyticsTool = staticCompositionLocalOf<Tool?> { null }
