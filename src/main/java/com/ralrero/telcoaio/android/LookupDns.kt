/*
 * Checks a raw DNS response against the question that produced it and turns raw bytes into escaped
 * presentation text. The decoder reads the header through DnsReader and checks the ID, flags and
 * echoed question before reading any answers. A mismatch throws IOException through malformed. A
 * set TC bit throws DnsTruncated, and a nonzero response code throws DnsStatus.
 */
package com.ralrero.telcoaio.android

import java.io.IOException

@Throws(IOException::class)
internal fun malformed(): Nothing = throw IOException("Malformed DNS response")

// Printable bytes pass through (with '\\', '"' and, in labels, '.' escaped); others become \DDD.
internal fun escapeDns(bytes: ByteArray, label: Boolean = false): String {
    val builder = StringBuilder()
    for (byte in bytes) {
        val value = byte.toInt() and 0xff
        if (value in 32..126) {
            if (value == '\\'.code || value == '"'.code || label && value == '.'.code) builder.append('\\')
            builder.append(value.toChar())
        } else {
            // Bytes are written as three decimal digits, for example 7 becomes \007 and 200
            // becomes \200.
            builder.append("\\" + value.toString().padStart(3, '0'))
        }
    }
    return builder.toString()
}

@Throws(IOException::class)
fun decodeDns(bytes: ByteArray, question: DnsQuestion): List<DnsRecord> {
    val reader = DnsReader(bytes)
    if (reader.u16() != question.id) malformed()
    val flags = reader.u16()
    // Must be a standard query response carrying exactly one question.
    if ((flags and 0xf800) != 0x8000 || reader.u16() != 1) malformed()
    val answers = reader.u16()
    // Skips the authority and additional counts, which are not read further.
    reader.u16()
    reader.u16()
    // The echoed question has to match the one that was sent, class IN.
    if (!reader.name().equals(question.name, ignoreCase = true) || reader.u16() != question.type || reader.u16() != 1) malformed()
    // Truncation is reported only after the question has been confirmed to match.
    if ((flags and 0x200) != 0) throw DnsTruncated()
    val code = flags and 0xf
    if (code != 0) throw DnsStatus(code)
    return buildList {
        // Answers for which record returns null are dropped, so the list can be shorter than the
        // answer count.
        repeat(answers) { reader.record()?.let { add(it) } }
    }
}
