/*
 * Turns host input and ping output into probe results. probeHost reduces a target to an IP literal
 * or an ASCII host name. publicProbeIp checks a literal against excluded address blocks, and
 * parseProbeEcho classifies one ping run into an Echo or an IOException. percentile and pingJitter
 * then summarise the collected round-trip times; all functions are stateless.
 */
package com.ralrero.telcoaio.android

import java.io.IOException
import java.net.IDN
import kotlin.math.abs
import kotlin.math.ceil

private val replyAddress = Regex("(?i)bytes from\\s+([^\\s]+)")
private val errorAddress = Regex("(?im)^\\s*from\\s+([^\\s]+)")
private val replyTime = Regex("(?i)time[=<]\\s*([\\d.]+)\\s*ms")

internal fun probeHost(raw: String): String {
    // Brackets are stripped so a bracketed address reaches the literal check bare.
    val candidate = raw.trim().removeSurrounding("[", "]")
    Addressing.literal(candidate)?.let { return Addressing.display(it) }
    val host =
        try {
            // STD3 rules reject characters not allowed in host names, and that rejection becomes
            // an InputError.
            IDN.toASCII(candidate.removeSuffix("."), IDN.USE_STD3_ASCII_RULES)
        } catch (_: IllegalArgumentException) {
            throw InputError(R.string.invalid_host)
        }
    // A name made only of digits and dots is a malformed IPv4 literal, not a host name.
    val isValid =
        host.length in 1..253 &&
            host.any { it != '.' && !it.isDigit() } &&
            host.split('.').all { it.length in 1..63 }
    if (!isValid) throw InputError(R.string.invalid_host)
    return host
}

internal fun publicProbeIp(raw: String): Boolean {
    // Bytes are widened to 0..255 so comparisons are unsigned; a non-literal is never public.
    val bytes = (Addressing.literal(raw) ?: return false).map { it.toInt() and 0xff }
    if (bytes.size == 16) {
        return bytes[0] in 0x20..0x3f &&
            !(bytes[0] == 0x20 && bytes[1] == 0x01 && (bytes[2] == 0x0d && bytes[3] == 0xb8 || bytes[2] < 2)) &&
            !(bytes[0] == 0x20 && bytes[1] == 0x02) &&
            !(bytes[0] == 0x3f && bytes[1] == 0xff)
    }
    return when (bytes[0]) {
        0, 10, 127 -> false
        100 -> bytes[1] !in 64..127
        169 -> bytes[1] != 254
        172 -> bytes[1] !in 16..31
        192 ->
            bytes[1] != 168 &&
                !(bytes[1] == 0 && bytes[2] in listOf(0, 2)) &&
                !(bytes[1] == 88 && bytes[2] == 99)
        198 -> bytes[1] !in 18..19 && !(bytes[1] == 51 && bytes[2] == 100)
        203 -> !(bytes[1] == 0 && bytes[2] == 113)
        else -> bytes[0] < 224
    }
}

// Extracts the first IP literal the tool reports and formats it with Addressing.
private fun parseProbeEchoAddress(output: String, expression: Regex): String? {
    val address =
        expression.find(output)?.groupValues?.get(1)?.removeSuffix(":")?.substringBefore('%')
            ?: return null
    return Addressing.literal(address)?.let(Addressing::display)
}

@Throws(IOException::class)
internal fun parseProbeEcho(
    output: String,
    exit: Int,
): Echo {
    // The time is parsed up front so hop and unreachable results also carry it when printed.
    val rtt = replyTime.find(output)?.groupValues?.get(1)?.toDoubleOrNull()
    if (replyAddress.containsMatchIn(output) && rtt != null) {
        return Echo(EchoKind.REPLY, parseProbeEchoAddress(output, replyAddress), rtt)
    }

    val errorIp = parseProbeEchoAddress(output, errorAddress)
    val signalsHop =
        output.contains("time to live exceeded", ignoreCase = true) ||
            output.contains("hop limit", ignoreCase = true) ||
            output.contains("time exceeded", ignoreCase = true)
    if (signalsHop) return Echo(EchoKind.HOP, errorIp, rtt)
    if (
        output.contains("unreachable", ignoreCase = true) ||
        output.contains("prohibited", ignoreCase = true)
    ) {
        return Echo(EchoKind.UNREACHABLE, errorIp, rtt)
    }
    // Exit 1 with a loss summary counts as a timeout; other unmatched output is an error.
    if (exit == 1 && (output.contains("packet loss", ignoreCase = true) || output.contains("0 received", ignoreCase = true))) {
        return Echo(EchoKind.TIMEOUT)
    }

    // Prefers a line naming ping or ping6, then the last 250 characters, then the exit code.
    val diagnostic =
        output.lineSequence().firstOrNull {
            it.contains("ping:", ignoreCase = true) || it.contains("ping6:", ignoreCase = true)
        } ?: output.trim().takeLast(250).ifEmpty { "ICMP exit $exit" }
    throw IOException(diagnostic)
}

internal fun percentile(values: List<Double>, percent: Int): Double? {
    if (values.isEmpty()) return null
    val sorted = values.sorted()
    // Nearest rank: 5 values at 95 give ceil(4.75)=5, index 4; percent 0 gives rank 0, clamped to
    // index 0.
    val rank = ceil(sorted.size * percent / 100.0).toInt()
    return sorted[(rank - 1).coerceIn(sorted.indices)]
}

// Mean absolute difference between consecutive samples.
internal fun pingJitter(values: List<Double>): Double? =
    values.zipWithNext { current, next -> abs(next - current) }.takeIf { it.isNotEmpty() }?.average()
