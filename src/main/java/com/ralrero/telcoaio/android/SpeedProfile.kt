/*
 * Defines the two capture profiles, each an idle ping count plus ascending transfer tiers. Across
 * its tiers QUICK takes 3 samples totalling 6.1 MB, while FULL takes 11 samples totalling 83.3 MB
 * (3×0.1 + 3×1 + 3×10 + 2×25).
 */
package com.ralrero.telcoaio.android

// Speed capture profile. QUICK: 6 idle pings and one run per size tier.
// FULL: more idle pings, repeated runs per tier, and a 25 MB max tier.
enum class SpeedProfile(
    val idleCount: Int,
    // Ascending sizes, each with its sample count.
    val tiers: List<SpeedTier>
) {
    QUICK(
        idleCount = 6,
        tiers = listOf(
            SpeedTier(bytes = 100_000, count = 1),
            SpeedTier(bytes = 1_000_000, count = 1),
            SpeedTier(bytes = 5_000_000, count = 1)
        )
    ),
    FULL(
        idleCount = 20,
        tiers = listOf(
            SpeedTier(bytes = 100_000, count = 3),
            SpeedTier(bytes = 1_000_000, count = 3),
            SpeedTier(bytes = 10_000_000, count = 3),
            SpeedTier(bytes = 25_000_000, count = 2)
        )
    )
}
