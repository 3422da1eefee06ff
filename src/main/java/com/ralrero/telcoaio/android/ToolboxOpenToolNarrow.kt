/*
 * Adapts toolboxOpenTool to a (Tool) -> Unit, binding the model and both state holders at
 * construction so that each call needs only a tool.
 */
package com.ralrero.telcoaio.android

import androidx.compose.runtime.MutableState

internal class ToolboxOpenToolNarrow(private val model: ToolboxModel,
                                    private val restoredReport: MutableState<Boolean>,
                                    private val fromHistory: MutableState<Boolean>) : (Tool) -> Unit {
    /**
     * The same captured holders go to every call, so toolboxOpenTool works on live state each
     * time.
     */
    override fun invoke(tool: Tool) {
        toolboxOpenTool(model, restoredReport, fromHistory, tool)
    }
}
