/*
 * A runner for looking at the app rather than an assertion test. It builds the launch intent from
 * system properties and starts MainActivity through ActivityScenarioRule. It can type and run one
 * input, then walks the unmerged semantics tree to print every text, and saves a capture of the
 * root. Native graphics mode lets captureToImage render real pixels. The xhdpi qualifier doubles
 * the density, so the 411 dp width gives an image about 822 px wide.
 */
package com.ralrero.telcoaio.android

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app for a look, not a test of it: `mvn -B -ntp test -Dtest=StartApp [-Dtool=SUBNET]
 * [-Dinput=192.168.1.10/24]` launches MainActivity (with the launcher's TOOL extra when -Dtool is
 * given), types and runs the input, prints the screen's text and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    /**
     * The extra carries the property uppercased, so -Dtool=subnet matches SUBNET.
     */
    private val intent = Intent(Intent.ACTION_MAIN).setClassName("com.ralrero.telcoaio.android", MainActivity::class.java.name)
        .apply { System.getProperty("tool")?.let { putExtra("com.ralrero.telcoaio.android.TOOL", it.uppercase()) } }

    /**
     * The rule needs the activity itself; under Robolectric the onActivity block runs before
     * onActivity returns, so the !! finds it set.
     */
    @get:Rule val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { scenarioRule ->
        var activity: MainActivity? = null
        scenarioRule.scenario.onActivity { activity = it }
        activity!!
    }

    @Test fun start() {
        // Lets the first composition settle before any node is queried.
        rule.waitForIdle()
        System.getProperty("input")?.let { input ->
            rule.onNodeWithTag("input").performTextInput(input)
            rule.onNodeWithTag("run").performClick()
            // Bounded wait: a result or an error, whichever comes first.
            runCatching { rule.waitUntil(20_000) { listOf("result", "error").any { rule.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() } } }
        }
        // The app name must be on screen, which shows the activity composed.
        rule.onNodeWithText(rule.activity.getString(R.string.app_name)).assertExists()
        // Walks the tree depth-first, taking each node's editable text, then its texts, then its
        // children in order.
        fun texts(node: SemanticsNode): List<String> = listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } + node.children.flatMap(::texts)
        // The unmerged tree reports text held inside merged nodes; blank strings are dropped.
        val lines = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }
        println("---- screen text ----\n" + lines.joinToString("\n") + "\n---------------------")
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        // The path is relative to the working directory, and the file is overwritten on each run.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png (${bitmap.width}x${bitmap.height})")
    }
}
