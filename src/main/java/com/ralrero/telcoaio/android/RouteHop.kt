/*
 * One hop of a route: its TTL, the echo that speaks for it, every echo mtr gathered for it and,
 * once located, its place.
 */
package com.ralrero.telcoaio.android

data class RouteHop(
    val ttl: Int,
    val echo: Echo,
    val samples: List<Echo> = emptyList(),
    val place: ProbePlace? = null,
)
