/*
 * Holds one check's label resource, detail text and elapsed milliseconds, and formats them as a
 * dot-joined line that skips blank parts.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import androidx.annotation.StringRes

data class CheckResult(
    @param:StringRes val label: Int,
    val detail: String,
    val ms: Long,
) {
    fun display(context: Context) = listOf(context.getString(label), detail, "$ms ms")
        .filter { it.isNotBlank() }.joinToString(" · ")

    override fun toString() = "CheckResult(label=$label, detail=$detail, ms=$ms)"
}
