/*
 * Row holding a site, IP and status, with optional avg, min, max and loss values.
 */
package com.ralrero.telcoaio.android

data class GlobalRow(
    val site: String,
    val ip: String,
    val status: String,
    val avg: Double?,
    val min: Double?,
    val max: Double?,
    val loss: Double?,
)
