/*
 * Percentile with linear interpolation over an unsorted list, null when empty.
 */
package com.ralrero.telcoaio.android

import kotlin.math.ceil

internal fun speedPercentile(values: List<Double>, fraction: Double): Double? {
    if (values.isEmpty()) return null
    val ordered = values.sorted()
    // [10,20,30,40] at 0.5 gives rank 1.5, so 20 + 10*0.5 = 25.
    val rank = (ordered.lastIndex * fraction).let {
        val lower = it.toInt()
        val upper = ceil(it).toInt()
        ordered[lower] + (ordered[upper] - ordered[lower]) * (it - lower)
    }
    return rank
}
