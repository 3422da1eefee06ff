/*
 * Builds a DNS query message, starting with a 12-byte header: the id, the recursion-desired flag,
 * a question count of one and three zero counts. The name follows as length-prefixed ASCII labels
 * ending in a zero byte, then the query type and class 1.
 */
package com.ralrero.telcoaio.android

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

data class DnsQuestion(val name: String, val type: Int, val id: Int) {
    fun encode(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeShort(id)
            output.writeShort(0x0100) // recursion desired
            output.writeShort(1) // one question
            repeat(3) { output.writeShort(0) }
            name.split('.').forEach { label ->
                val raw = label.toByteArray(Charsets.US_ASCII)
                // Labels must be 1 to 63 bytes, so an empty label, as in "a..b" or a trailing dot,
                // throws.
                require(raw.size in 1..63)
                output.writeByte(raw.size)
                output.write(raw)
            }
            output.writeByte(0)
            output.writeShort(type)
            output.writeShort(1)
        }
        return bytes.toByteArray()
    }
}
