package com.ralrero.telcoaio.android

// Live readings emitted during the run; latency holds the growing vector for the
// median + chart.
data class SpeedReading(
    val stage: Int,
    val rate: Double? = null,
    val latency: List<Double?> = emptyList(),
    val progress: Double = 0.0,
    // Wall time since the run started.
    val elapsedMs: Long = 0,
    val finished: Boolean = false,
    val timedOut: Boolean = false,
) {
    /** Median of all finished latency samples. */
    val medianMs: Double?
        get() = speedPercentile(latency.filterNotNull(), 0.5)

    /** count of non-null samples; a finished stage with <3 is not scored. */
    val successfulSamples: Int
        get() = latency.count { it != null }
}
