package com.ralrero.telcoaio.android

import android.content.Intent
import android.content.pm.ShortcutManager
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainShortcutTest {
    private val launch = Intent(Intent.ACTION_VIEW).setClassName("com.ralrero.telcoaio.android", MainActivity::class.java.name)
        .putExtra("com.ralrero.telcoaio.android.TOOL", "PUBLIC_IP")

    @get:Rule val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launch)) { r ->
        var activity: MainActivity? = null
        r.scenario.onActivity { activity = it }
        activity!!
    }

    @Test fun shortcutLaunchOpensItsToolOnce() {
        val shortcuts = rule.activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        assertEquals(setOf("PING", "PUBLIC_IP", "SERVICE_MONITOR"), shortcuts.map { it.id }.toSet())
        val intent = shortcuts.first { it.id == "PUBLIC_IP" }.intent!!
        assertEquals(launch.component, intent.component)
        assertEquals("PUBLIC_IP", intent.getStringExtra("com.ralrero.telcoaio.android.TOOL"))
        rule.onNodeWithText("Your public address and its location").assertExists()
        rule.onNodeWithTag("tool-search").assertDoesNotExist()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithTag("tool-search").assertExists()
    }
}
