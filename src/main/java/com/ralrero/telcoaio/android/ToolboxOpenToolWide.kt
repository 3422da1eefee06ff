/*
 * Adapts toolboxOpenTool to a (Tool) -> Unit by binding the model and the restoredReport and
 * fromHistory state holders, so callers pass only the tool.
 */
package com.ralrero.telcoaio.android

import androidx.compose.runtime.MutableState

internal class ToolboxOpenToolWide(private val model: ToolboxModel,
                                  private val restoredReport: MutableState<Boolean>,
                                  private val fromHistory: MutableState<Boolean>) : (Tool) -> Unit {
    /**
     * The holders are passed as objects, so toolboxOpenTool sees their values at call time and not
     * at construction.
     */
    override fun invoke(tool: Tool) {
        toolboxOpenTool(model, restoredReport, fromHistory, tool)
    }
}
