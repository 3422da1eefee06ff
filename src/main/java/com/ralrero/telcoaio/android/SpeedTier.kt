/*
 * Describes one transfer tier; SpeedProfile lists these in ascending byte order.
 */
package com.ralrero.telcoaio.android

data class SpeedTier(val bytes: Int, val count: Int)  // transfer size and its sample count
