/*
 * Builds and probes IPv4 host lists confined to private ranges. targets turns a chosen first
 * address and count into display strings, but only when the whole run fits inside the local
 * interface's subnet. ping checks one such host with a single system ping bound to the named
 * interface. Addresses are handled as unsigned 32-bit values held in a Long through number.
 */
package com.ralrero.telcoaio.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Exact-interface private-range probing. */
object LanSweep {
    /** RFC 1918 plus link-local only; mobile/public egress is never swept. */
    fun privateAddress(bytes: ByteArray): Boolean {
        if (bytes.size != 4) {
            return false
        }
        // Masking with 255 turns signed bytes into octets from 0 to 255.
        val first = bytes[0].toInt() and 255
        val second = bytes[1].toInt() and 255
        return first == 10 ||
            first == 172 && second in 16..31 ||
            first == 192 && second == 168 ||
            first == 169 && second == 254
    }

    /** Expand a count from an explicitly selected first address, bounded by the interface. */
    fun targets(
        local: ByteArray,
        prefix: Int,
        first: String,
        count: Int,
    ): List<String>? {
        val firstBytes = Addressing.literal(first.trim()) ?: return null
        // Both local and first must be private, and prefix and count are each limited to 1..32.
        if (!privateAddress(local) || !privateAddress(firstBytes) || prefix !in 1..32 || count !in 1..32) {
            return null
        }
        val firstValue = firstBytes.number()
        val networkMask = (4_294_967_295L shl (32 - prefix)) and 4_294_967_295L
        val network = local.number() and networkMask
        val broadcast = network or networkMask.inv() and 4_294_967_295L
        val last = firstValue + count - 1L
        if (firstValue < network || last > broadcast || prefix < 31 && (firstValue == network || last == broadcast)) {
            return null
        }
        // Each value is split big-endian back into four bytes, and any non-private result turns
        // the whole answer into null.
        return (firstValue..last).map { value ->
            ByteArray(4) { index -> (value ushr (24 - index * 8)).toByte() }
                .takeIf(::privateAddress)
                ?.let(Addressing::display)
                ?: return null
        }
    }

    /** One Android `ping` bound to the exact selected interface; caller owns fan-out. */
    suspend fun ping(host: String, iface: String): Boolean = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException unless host is a private IPv4 literal.
        require(Addressing.literal(host)?.let(::privateAddress) == true)
        val process = ProcessBuilder("/system/bin/ping", "-I", iface, "-c", "1", "-W", "1", host)
            .redirectErrorStream(true)
            .start()
        try {
            // Wait at most 12 rounds of 150 ms, staying responsive to cancellation.
            repeat(12) {
                currentCoroutineContext().ensureActive()
                if (process.waitFor(150, TimeUnit.MILLISECONDS)) {
                    val status = process.exitValue()
                    // Exit 0 means a reply and 1 means no reply. Anything higher raises
                    // IOException with up to 200 characters of ping output.
                    if (status > 1) {
                        throw IOException(process.inputStream.bufferedReader().readText().take(200))
                    }
                    return@withContext status == 0
                }
            }
            // No exit within about 1.8 seconds counts as unreachable.
            false
        } finally {
            // Runs on every path, including cancellation and exceptions, so no ping process
            // outlives the call.
            process.destroyForcibly()
            process.inputStream.close()
        }
    }

    private fun ByteArray.number(): Long = fold(0L) { result, byte ->
        result shl 8 or (byte.toLong() and 255L)
    }
}
