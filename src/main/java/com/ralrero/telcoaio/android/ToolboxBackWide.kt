/*
 * Adapts toolboxBack to a no-argument callback bound to the model, the Section state and the
 * fromHistory flag.
 */
package com.ralrero.telcoaio.android

import androidx.compose.runtime.MutableState

internal class ToolboxBackWide(private val model: ToolboxModel,
                               private val section: MutableState<Section>,
                               private val fromHistory: MutableState<Boolean>) : () -> Unit {
    /**
     * Reads no state itself; all back handling runs in toolboxBack with the captured holders.
     */
    override fun invoke() {
        toolboxBack(model, section, fromHistory)
    }
}
