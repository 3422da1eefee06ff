package com.ralrero.telcoaio.android

// Per-stage watchdogs for the speed test, in milliseconds:
// 3s + 12s + 25s + 45s = 85s in total.
data class SpeedDeadlines(
    val probeMs: Long = 3_000,
    val idleMs: Long = 12_000,
    val transferMs: Long = 25_000,
    val directionMs: Long = 45_000
)
