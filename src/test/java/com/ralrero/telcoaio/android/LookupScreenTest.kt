package com.ralrero.telcoaio.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralrero.telcoaio.stubs.LookupStandIns
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LookupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun runAndRead(expected: String): String {
        rule.onNodeWithTag("run").performClick()
        val text = { rule.onAllNodesWithTag("result").fetchSemanticsNodes().joinToString { it.config[SemanticsProperties.Text].joinToString() } }
        rule.waitUntil(10_000) { text().contains(expected) }
        return text()
    }

    @Test fun dnsFromToolsTabWithCustomUdpResolver() = LookupStandIns().use { stand ->
        rule.onNodeWithTag("row-" + rule.activity.getString(Tool.DNS.title)).performClick()
        rule.onNodeWithTag("input").performTextInput("example.test")
        rule.onNodeWithTag("dns_resolver").performClick()
        rule.onNodeWithText("Custom DNS").performClick()
        rule.onNodeWithTag("custom_resolver").performTextInput("udp://127.0.0.1:${stand.dnsPort}")
        val a = runAndRead("192.0.2.1")
        assertTrue(a, a.startsWith("udp://127.0.0.1:${stand.dnsPort} · ") && a.endsWith("\n\nexample.test   A   TTL 300\n192.0.2.1"))
        rule.onNodeWithText(rule.activity.getString(R.string.record_type).uppercase() + ": A").performClick()
        rule.onNodeWithText("MX").performClick()
        assertTrue(runAndRead("MX").endsWith("\n\nexample.test   MX   TTL 300\n10 mail.example.test"))
    }
}
