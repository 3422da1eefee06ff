/*
 * One saved Wake-on-LAN device: its id, name, MAC, target address and UDP port.
 */
package com.ralrero.telcoaio.android

data class LanDevice(val id: String, val name: String, val mac: String, val host: String, val port: Int)
