package com.ralrero.telcoaio.android

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.ralrero.telcoaio.stubs.LookupStandIns
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LookupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun runUntil(answer: String) {
        rule.onNodeWithTag("run").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(answer, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun dnsFromToolsTabWithCustomUdpResolver() = LookupStandIns().use { stand ->
        rule.onNodeWithTag("row-" + rule.activity.getString(Tool.DNS.title)).performClick()
        rule.onNodeWithTag("input").performTextInput("example.test")
        rule.onNodeWithTag("dns_resolver").performClick()
        rule.onNodeWithText("Custom DNS").performClick()
        rule.onNodeWithTag("custom_resolver").performTextInput("udp://127.0.0.1:${stand.dnsPort}")
        runUntil("\n\nexample.test   A   TTL 300\n192.0.2.1")
        rule.onNodeWithText(rule.activity.getString(R.string.record_type).uppercase() + ": A").performClick()
        rule.onNodeWithText("MX").performClick()
        runUntil("\n\nexample.test   MX   TTL 300\n10 mail.example.test")
    }
}
