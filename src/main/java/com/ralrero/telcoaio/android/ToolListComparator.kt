/*
 * Orders tools by whether their name is in the favourites set, reading the set again on every
 * comparison.
 */
package com.ralrero.telcoaio.android

import androidx.compose.runtime.MutableState

// Sorts favourite tools first.
internal class ToolListComparator(private val favorites: MutableState<Set<String>>) : Comparator<Tool> {
    /**
     * With first a favourite and second not, compareValues(false, true) is negative, so first
     * sorts earlier; equal membership gives 0.
     */
    override fun compare(first: Tool, second: Tool): Int = compareValues(favorites.value.contains(second.name), favorites.value.contains(first.name))
}
