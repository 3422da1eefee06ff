/*
 * Binds the model, the Section state and the fromHistory flag so toolboxBack can be called as a
 * plain () -> Unit.
 */
package com.ralrero.telcoaio.android

import androidx.compose.runtime.MutableState

internal class ToolboxBackNarrow(private val model: ToolboxModel,
                                private val section: MutableState<Section>,
                                private val fromHistory: MutableState<Boolean>) : () -> Unit {
    /**
     * Each call passes the same holders, so toolboxBack sees their current values.
     */
    override fun invoke() {
        toolboxBack(model, section, fromHistory)
    }
}
