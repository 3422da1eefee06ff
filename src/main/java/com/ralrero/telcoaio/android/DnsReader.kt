/*
 * Parses DNS wire-format bytes between pos and end into names and resource records, reading
 * integers big-endian. name() follows compression pointers by switching to a fresh reader over the
 * same array. record() reads a record header, gives its data a sub-reader limited to that data's
 * length, and renders the supported types as text. Out-of-range reads, bad labels and leftover
 * bytes all go to malformed().
 */
package com.ralrero.telcoaio.android

internal class DnsReader(
    val bytes: ByteArray,
    var pos: Int = 0,
    val end: Int = bytes.size,
) {
    fun u8(): Int {
        if (pos >= end) malformed()
        return bytes[pos++].toInt() and 255
    }

    /**
     * Big-endian: the bytes 0x01 0x02 give 258, and u32 joins two u16 values the same way.
     */
    fun u16(): Int = (u8() shl 8) or u8()
    fun u32(): Long = ((u16().toLong() shl 16) or u16().toLong())

    fun take(n: Int): ByteArray {
        if (n < 0 || n > end - pos) malformed()
        val out = bytes.copyOfRange(pos, pos + n)
        pos += n
        return out
    }

    fun name(): String {
        val labels = mutableListOf<String>()
        // After a pointer only the new reader advances, so this reader stays just past the two
        // pointer bytes.
        var reader = this
        // Starts at 1 for the root byte, and each label adds its length plus one; the total is
        // capped at 255.
        var walked = 1
        var jumps = 0
        while (true) {
            val offset = reader.pos
            val len = reader.u8()
            when {
                len == 0 -> return labels.joinToString(".")
                len and 0xc0 == 0xc0 -> {
                    // Compression pointers may only point backwards; follow them with a separate reader
                    val ptr = ((len and 0x3f) shl 8) or reader.u8()
                    // For example, the bytes 0xC0 0x0C give offset 12, and more than 128 jumps is
                    // rejected.
                    if (ptr >= offset || ++jumps > 128) malformed()
                    reader = DnsReader(bytes, ptr)
                }
                len <= 63 -> {
                    walked += len + 1
                    if (walked > 255) malformed()
                    labels += escapeDns(reader.take(len), true)
                }
                else -> malformed()
            }
        }
    }

    fun record(): DnsRecord? {
        val owner = name()
        val type = u16()
        val klass = u16()
        val ttl = u32()
        val length = u16()
        if (length > end - pos) malformed()
        // This reader skips the whole data block even when the record is then dropped for a class
        // other than 1.
        val data = DnsReader(bytes, pos, pos + length)
        pos += length
        if (klass != 1) return null

        val rdata = when (type) {
            1 -> Addressing.display(data.take(4))
            2, 5, 12 -> data.name().ifEmpty { "." }
            15 -> "${data.u16()} ${data.name().ifEmpty { "." }}"
            16 -> buildList {
                while (data.pos < data.end) add("\"${escapeDns(data.take(data.u8()))}\"")
            }.joinToString(" ")
            6 -> listOf(data.name(), data.name(), data.u32(), data.u32(), data.u32(), data.u32(), data.u32()).joinToString(" ")
            28 -> Addressing.display(data.take(16))
            33 -> "${data.u16()} ${data.u16()} ${data.u16()} ${data.name().ifEmpty { "." }}"
            257 -> "${data.u8()} ${escapeDns(data.take(data.u8()))} \"${escapeDns(data.take(data.end - data.pos))}\""
            else -> return null
        }
        // Every data byte must be consumed, so a record with trailing bytes is rejected.
        if (data.pos != data.end) malformed()
        return DnsRecord(owner, type, ttl, rdata)
    }
}
