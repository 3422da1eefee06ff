/*
 * Hosts the toolbox UI and turns a tool name carried in the launching intent into Compose state.
 * The extra is matched against the names of the Tool entries, and an absent or unknown name gives
 * null. onCreate reads the extra only on a fresh start. onNewIntent reads it each time the running
 * activity receives a new intent. The Toolbox composable gets the request along with a callback
 * that clears it.
 */
package com.ralrero.telcoaio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so assigning it from onNewIntent recomposes Toolbox with the new
     * request.
     */
    private var launchTool by mutableStateOf<Tool?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent in line with the one just
        // delivered.
        setIntent(intent)
        launchTool = Tool.entries.firstOrNull { it.name == intent.getStringExtra("com.ralrero.telcoaio.android.TOOL") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidAnalytics.start(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        val model = ViewModelProvider(this)[ToolboxModel::class.java]
        registerShortcuts(this)
        // Skipped when the activity is recreated from saved state, so a rotation does not raise
        // the request again from the original intent.
        if (savedInstanceState == null) launchTool = Tool.entries.firstOrNull { it.name == intent.getStringExtra("com.ralrero.telcoaio.android.TOOL") }
        setContent {
            MaterialTheme(colorScheme = colors) {
                Surface(modifier = Modifier.fillMaxSize(), color = colors.background, contentColor = colors.onBackground) {
                    // The third argument sets launchTool back to null, and until that runs the
                    // same request stays in state across recompositions.
                    Toolbox(model, launchTool, { launchTool = null })
                }
            }
        }
    }
}
