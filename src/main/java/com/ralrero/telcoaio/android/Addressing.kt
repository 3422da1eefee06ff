/*
 * Parses IPv4 and IPv6 address text into 4- or 16-byte arrays. It also turns such arrays back into
 * text and builds reverse-lookup names and subnet summaries from them. Caller text goes through
 * userAddress, which strips brackets and a checked %scope, then through literal, which relies on
 * ipv4 and literalWords. display is the one way bytes become text again, so subnet's addresses and
 * reverse's IPv4 name share its formatting. Every parse failure comes back as null rather than an
 * exception.
 */
package com.ralrero.telcoaio.android

import java.math.BigInteger

object Addressing {
    fun literal(input: String): ByteArray? {
        if (!input.contains(':')) return ipv4(input)
        // An embedded IPv4 tail is rewritten as two hex words
        val normal = if (input.contains('.')) {
            // The dotted tail must be a complete four-part IPv4 address, or the whole input is
            // rejected.
            val v4 = ipv4(input.substringAfterLast(':')) ?: return null
            val tail = v4.toList().chunked(2).joinToString(":") { word ->
                (((word[0].toInt() and 255) shl 8) or (word[1].toInt() and 255)).toString(16)
            }
            input.substringBeforeLast(':') + ":" + tail
        } else input

        val halves = normal.split("::")
        if (halves.size > 2) return null
        val left = literalWords(halves[0]) ?: return null
        val right = literalWords(halves.getOrElse(1) { "" }) ?: return null
        // zeroes is how many words "::" stands for. Example: fe80::1 gives left [0xfe80], right
        // [1] and six zero words. Without "::", exactly eight words must be written.
        val zeroes = 8 - left.size - right.size
        if ((halves.size == 2 && zeroes < 1) || (halves.size == 1 && zeroes != 0)) return null
        // Each 16-bit word becomes its high byte then its low byte, giving 16 bytes.
        return (left + List(zeroes) { 0 } + right).flatMap { word ->
            listOf((word ushr 8).toByte(), word.toByte())
        }.toByteArray()
    }

    private fun literalWords(text: String): List<Int>? {
        // An empty side of "::" yields no words. An empty group elsewhere, as the last group in
        // 1::2:, fails the regex instead.
        if (text.isEmpty()) return emptyList()
        return text.split(':').map { part ->
            if (!part.matches(Regex("[0-9A-Fa-f]{1,4}"))) return null
            part.toInt(16)
        }
    }

    private fun ipv4(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        return parts.map { part ->
            if (!part.matches(Regex("[0-9]{1,3}"))) return null
            val value = part.toInt()
            if (value > 255) return null
            value.toByte()
        }.toByteArray()
    }

    fun display(bytes: ByteArray): String {
        if (bytes.size == 4) {
            return bytes.joinToString(".") { (it.toInt() and 255).toString() }
        }
        val words = bytes.toList().chunked(2).map { ((it[0].toInt() and 255) shl 8) or (it[1].toInt() and 255) }
        val hex = words.map { it.toString(16) }
        // The longest run of at least two zero words is shortened to "::"
        var start = -1
        // length starts at 1 so a single zero word is never compressed. The strict greater-than
        // keeps the first of equally long runs.
        var length = 1
        var index = 0
        while (index < words.size) {
            if (words[index] != 0) { index += 1; continue }
            val runStart = index
            while (index < words.size && words[index] == 0) index += 1
            if (index - runStart > length) { start = runStart; length = index - runStart }
        }
        // A run at either end leaves one side empty, so all zeros prints as :: and 0:0:0:0:0:0:0:1
        // prints as ::1.
        return if (start < 0) hex.joinToString(":") else
            hex.take(start).joinToString(":") + "::" + hex.drop(start + length).joinToString(":")
    }

    private fun userAddress(input: String): ByteArray? {
        val text = input.trim().removeSurrounding("[", "]")
        if (!text.contains(':')) return literal(input.trim())
        // A %scope suffix is checked for allowed characters and then dropped, so it never reaches
        // the bytes.
        val scope = text.substringAfter('%', "")
        if (text.contains('%') && !scope.matches(Regex("[0-9A-Za-z_.-]+"))) return null
        return literal(text.substringBefore('%'))
    }

    private fun isReserved(bytes: ByteArray): Boolean {
        val first = bytes[0].toInt() and 255
        val second = bytes[1].toInt() and 255
        val third = bytes[2].toInt() and 255
        if (bytes.size == 16) {
            // For 16 bytes, anything outside 2000::/3 counts as reserved, and so does
            // 2001:db8::/32.
            return (bytes[0].toInt() and 0xe0) != 0x20 || (first == 0x20 && second == 0x01 && third == 0x0d && bytes[3] == 0xb8.toByte())
        }
        return first in setOf(0, 10, 127)
            || first >= 224
            || first == 100 && second in 64..127
            || first == 169 && second == 254
            || first == 172 && second in 16..31
            || first == 192 && (second == 168 || second == 0 && third == 2)
            || first == 198 && (second in 18..19 || second == 51 && third == 100)
            || first == 203 && second == 0 && third == 113
    }

    fun reverse(input: String): String? {
        val bytes = userAddress(input) ?: return null
        return if (bytes.size == 4) {
            "${display(bytes.reversedArray())}.in-addr.arpa"
        } else {
            // padStart keeps every byte at two nibbles, so a zero byte still adds two labels.
            bytes.joinToString("") { (it.toInt() and 255).toString(16).padStart(2, '0') }
                .reversed()
                .toList()
                .joinToString(".") + ".ip6.arpa"
        }
    }

    fun subnet(input: String): Subnet? {
        val parts = input.trim().split('/')
        // A bare address is taken as a single host with a full-width prefix; otherwise the form is
        // address/prefix.
        if (parts.size !in 1..2) return null
        val address = userAddress(parts.first()) ?: return null
        val width = address.size * 8
        val prefix = if (parts.size == 1) width
        else parts[1].let { text ->
            // A dotted IPv4 netmask must be contiguous ones followed by zeroes
            if (address.size == 4 && text.contains('.')) {
                val mask = ipv4(text) ?: return null
                val bits = mask.joinToString("") { (it.toInt() and 255).toString(2).padStart(8, '0') }
                if (bits.contains("01")) return null
                bits.count { it == '1' }
            } else {
                if (!text.matches(Regex("[0-9]{1,3}"))) return null
                text.toInt()
            }
        }
        if (prefix !in 0..width) return null
        val hostBits = width - prefix
        // total is 2^hostBits addresses. network clears the host bits by shifting right and then
        // left.
        val total = BigInteger.ONE.shiftLeft(hostBits)
        val network = BigInteger(1, address).shiftRight(hostBits).shiftLeft(hostBits)
        val broadcast = network.add(total).subtract(BigInteger.ONE)
        val adjust = if (address.size == 4 && hostBits >= 2) BigInteger.ONE else BigInteger.ZERO
        val isIpv4 = address.size == 4

        fun text(number: BigInteger): String = display(number.toByteArray().let { raw ->
            ByteArray(address.size).also { output ->
                val copy = minOf(raw.size, output.size)
                raw.copyInto(output, output.size - copy, raw.size - copy)
            }
        })

        // netmask is 2^width minus total, which is all ones above the host bits. wildcard is total
        // - 1.
        val netmask = if (isIpv4) text(BigInteger.ONE.shiftLeft(width).subtract(total)) else null
        val broadcastAddress = if (isIpv4) text(broadcast) else null
        val first = network.add(adjust).let(::text)
        val last = broadcast.subtract(adjust).let(::text)
        val hostCount = total.subtract(adjust).subtract(adjust)
        val wildcard = if (isIpv4) text(total.subtract(BigInteger.ONE)) else null
        // The class comes from the first octet alone, whatever the prefix.
        val ipClass = if (!isIpv4) null else when (address.first().toInt() and 255) {
            in 0..127 -> "A"
            in 128..191 -> "B"
            in 192..223 -> "C"
            in 224..239 -> "D"
            else -> "E"
        }
        return Subnet(text(network), prefix, netmask, broadcastAddress, first, last, total, hostCount, wildcard, ipClass, isReserved(address))
    }
}
