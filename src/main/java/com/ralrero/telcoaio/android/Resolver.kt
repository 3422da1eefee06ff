/*
 * A DNS resolver: an HTTPS endpoint (JSON API when json, else wire-format POST) or an address
 * literal queried over UDP at udpPort.
 */
package com.ralrero.telcoaio.android

data class Resolver(val name: String, val endpoint: String, val json: Boolean = false, val udpPort: Int = 53)
