/*
 * Result of one timed transfer: latency, duration, throughput and nanoTime bounds.
 */
package com.ralrero.telcoaio.android

internal data class CloudflareSample(
    val latencyMs: Double,
    val durationMs: Double,
    val mbps: Double,
    val startNanos: Long,
    val endNanos: Long,
)
