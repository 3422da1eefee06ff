/*
 * Builds and sends Wake-on-LAN magic packets over UDP. The packet function validates a MAC and
 * returns 102 bytes: six 0xFF bytes followed by the MAC repeated sixteen times. The send function
 * rejects a bad MAC, a non-IPv4 target or an out-of-range port, then sends the packet with
 * broadcast enabled.
 */
package com.ralrero.telcoaio.android

import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LanWake {
    fun packet(input: String): ByteArray? {
        val mac = input.trim()
        // Accepts either 12 bare hex digits or six pairs joined by one separator used throughout,
        // enforced by the \2 backreference, so "aa:bb-cc-dd-ee-ff" fails.
        if (!Regex("([0-9a-fA-F]{12}|[0-9a-fA-F]{2}([:-])[0-9a-fA-F]{2}(?:\\2[0-9a-fA-F]{2}){4})").matches(mac)) return null
        val macBytes = mac.replace(":", "").replace("-", "").chunked(2).map { it.toInt(16).toByte() }
        val packet = ByteArray(102)
        // Index 6 maps to MAC byte 0, index 11 to byte 5 and index 12 back to byte 0.
        for (index in packet.indices) packet[index] = if (index < 6) 0xff.toByte() else macBytes.elementAt((index - 6) % 6)
        return packet
    }

    // The IPv4 target's bytes, or null for a non-IPv4 target or an out-of-range port.
    fun address(target: String, port: Int): ByteArray? =
        Addressing.literal(target.trim())?.takeIf { it.size == 4 && port in 1..65535 }

    suspend fun send(mac: String, target: String, port: Int, network: Network? = null) = withContext(Dispatchers.IO) {
        val packet = packet(mac) ?: throw InputError(R.string.lan_invalid_wake)
        val address = address(target, port) ?: throw InputError(R.string.lan_invalid_wake)
        DatagramSocket().use { socket ->
            network?.bindSocket(socket)
            socket.broadcast = true
            socket.send(DatagramPacket(packet, packet.size, InetAddress.getByAddress(address), port))
        }
    }
}
