/*
 * Snapshot pairing a Long time with a set of service strings.
 */
package com.ralrero.telcoaio.android

data class LanBaseline(val time: Long, val services: Set<String>)
