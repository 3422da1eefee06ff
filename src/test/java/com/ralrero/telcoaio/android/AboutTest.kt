package com.ralrero.telcoaio.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AboutTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity
    private fun text(id: Int) = rule.onNodeWithText(activity.getString(id))
    private fun consent() = activity.getSharedPreferences("sponsor_privacy", 0).getBoolean("allow_aads", false)

    // The banner would fetch its placement config on the Tools tab, so consent is only on while About shows.
    @Test fun consentSwitchFollowsAndSetsSponsorConsent() {
        text(Section.ABOUT.label).performClick()
        text(R.string.privacy).performClick()
        rule.onNodeWithTag("analytics_opt_in").assertDoesNotExist()
        rule.onNodeWithTag("sponsor_consent").assertIsOff().performClick().assertIsOn()
        assertEquals(true, consent())
        rule.runOnUiThread { setSponsorConsent(activity, false) }
        rule.onNodeWithTag("sponsor_consent").assertIsOff()
    }

    @Test fun resetClearsSavedDataAndPrivacyChoices() {
        val model = ViewModelProvider(activity)[ToolboxModel::class.java]
        val probes = listOf(Tool.PING, Tool.TRACEROUTE, Tool.MTR, Tool.GLOBAL_PING, Tool.SPEED_TEST)
            .map { ViewModelProvider(activity)["probe-${it.name.lowercase()}", ProbeToolsModel::class.java] }
        rule.onNodeWithTag("tool-search").performTextInput("subnet")
        rule.onNodeWithTag("row-" + activity.getString(Tool.SUBNET.title)).performClick()
        rule.runOnUiThread {
            model.record(Query(Tool.SUBNET, "10.0.0.0/8"), "saved")
            probes[0].start("ping", "bad host!", 0, false, SpeedProfile.QUICK) { _, _ -> }
            activity.getSharedPreferences("usage_analytics", 0).edit().putBoolean("opt_in", true).commit()
        }
        text(Section.ABOUT.label).performClick()
        rule.runOnUiThread { setSponsorConsent(activity, true) }
        text(R.string.reset_saved).performScrollTo().performClick()
        text(R.string.clear).performClick()
        assertEquals(emptyList<SavedResult>(), model.history)
        assertEquals(null, model.query)
        assertEquals(listOf("", "", "", "", ""), probes.map { it.destination + it.error })
        assertEquals(false, consent())
        assertEquals(false, activity.getSharedPreferences("usage_analytics", 0).getBoolean("opt_in", true))
        text(Section.TOOLS.label).performClick()
        assertEquals("", rule.onNodeWithTag("tool-search").fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }
}
