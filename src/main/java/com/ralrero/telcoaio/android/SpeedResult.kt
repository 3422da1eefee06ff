/*
 * Combines the idle, download and upload readings into one result and derives flags and a load
 * grade from them. isPartial also reads quality, so a result that cannot be graded is always
 * partial, even when both rates exist.
 */
package com.ralrero.telcoaio.android

import kotlin.math.max

// Final result: median latency per stage + conditional load increase. quality is set by the
// MEDIAN latency increase = loaded ping minus idle ping.
data class SpeedResult(
    val idle: SpeedReading,
    val download: SpeedReading,
    val upload: SpeedReading
) {
    /** True when at least one throughput finished. */
    val hasThroughput: Boolean
        get() = download.rate != null || upload.rate != null

    /** True when any stage hit its deadline. */
    val timedOut: Boolean
        get() = idle.timedOut || download.timedOut || upload.timedOut

    /** Partial (deadline or failure): some stage missing its rate, or too few
     *  samples for the load grade. */
    val isPartial: Boolean
        get() = (timedOut || download.rate == null || upload.rate == null || quality == null)

    /** The load grade from the median idle-to-load latency increase. */
    val quality: SpeedGrade?
        get() {
            val stages = listOf(idle, download, upload)
            // Grading needs every stage finished with at least three non-null samples; otherwise
            // there is no grade.
            if (stages.any { !it.finished || it.successfulSamples < 3 }) return null
            val dm = download.medianMs
            val um = upload.medianMs
            if (dm == null || um == null) return null
            val loaded = max(dm, um)
            // The worse loaded median is measured against idle, a negative difference clamps to 0,
            // and a missing idle median yields null.
            val increase = maxOf(0.0, loaded - (idle.medianMs ?: return null))
            // Band cut-points: < 5 A+, < 30 A, < 60 B, < 100 C, < 200 D, else F
            val letters = listOf("A+", "A", "B", "C", "D", "F")
            val gate = listOf(5, 30, 60, 100, 200)
            // The number of cut-points reached indexes the letters: 45 ms reaches 5 and 30, count
            // 2, giving B; 250 ms reaches all five, giving F.
            val grade = letters[gate.count { increase >= it }]
            // Direction is null for no increase or equal medians, otherwise 1 when download is
            // slower and 2 when upload is.
            return SpeedGrade(increase, grade, if (increase == 0.0 || dm == um) null else if (dm > um) 1 else 2)
        }
}
