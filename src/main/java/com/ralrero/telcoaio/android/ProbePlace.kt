/*
 * Where a hop's address is located: a display name and its coordinates in degrees.
 */
package com.ralrero.telcoaio.android

data class ProbePlace(val name: String, val lat: Double, val lon: Double)
