/*
 * Sends one DNS query to a given server address and decodes the answer. question() builds the
 * query with either a random 16-bit ID or 0. udp() sends it once over UDP. It repeats the query
 * over TCP to the same address and port only when decodeDns raises DnsTruncated.
 */
package com.ralrero.telcoaio.android

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

object DnsTransport {
    private val random = SecureRandom()

    /**
     * nextInt(65536) can return any 16-bit ID from 0 to 65535.
     */
    fun question(name: String, type: Int, randomId: Boolean) = DnsQuestion(name, type, if (randomId) random.nextInt(65536) else 0)

    suspend fun udp(question: DnsQuestion, server: ByteArray, port: Int = 53): List<DnsRecord> {
        val address = InetSocketAddress(InetAddress.getByAddress(server), port)
        val query = question.encode()
        val response = socketIo(
            { DatagramSocket() },
            { socket ->
                socket.connect(address)
                socket.soTimeout = 2500
                socket.send(DatagramPacket(query, query.size))
                // A 65535-byte buffer fits any UDP payload, and the copy keeps only the received
                // length.
                val packet = DatagramPacket(ByteArray(65535), 65535)
                socket.receive(packet)
                packet.data.copyOf(packet.length)
            },
        )
        return try {
            decodeDns(response, question)
        } catch (_: DnsTruncated) {
            // Truncated UDP answer: retry the same query over TCP
            socketIo(
                { Socket() },
                { socket ->
                    socket.connect(address, 2500)
                    socket.soTimeout = 2500
                    DataOutputStream(socket.getOutputStream()).apply {
                        // Over TCP each DNS message carries a two-byte big-endian length prefix,
                        // which is written here and read back below.
                        writeShort(query.size)
                        write(query)
                        flush()
                    }
                    val input = DataInputStream(socket.getInputStream())
                    val offered = input.readUnsignedShort()
                    val tcpResponse = ByteArray(offered)
                    // readFully waits until every offered byte has arrived or the socket timeout
                    // expires.
                    input.readFully(tcpResponse)
                    decodeDns(tcpResponse, question)
                },
            )
        }
    }
}
