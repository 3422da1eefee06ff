/*
 * Builds a multi-section text report on the active network's IPv4 and IPv6 state: link addresses,
 * default routes, TCP reachability of two literal addresses on port 443, and NAT64 prefixes found
 * through DNS64. socketIo and lookupFetch wrap blocking socket work and OkHttp calls as suspending
 * calls, closing the socket or cancelling the call when the coroutine is cancelled. ipv6Report
 * starts both TCP probes and the DNS64 lookup concurrently, then awaits them in a fixed order
 * while building its sections. nat64Prefix turns each DNS64 answer into a prefix string.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.Closeable

/**
 * Runs open and block on Dispatchers.IO. The socket is closed by use when block returns, and also
 * on cancellation, which aborts a blocked connect.
 */
suspend fun <S : Closeable, T> socketIo(open: () -> S, block: (S) -> T): T = suspendCancellableCoroutine { parent ->
    Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
        // Skips opening a socket if the coroutine was cancelled before this task ran.
        if (!parent.isActive) return@Runnable
        // Any exception from open or block becomes the coroutine's failure through resumeWith.
        runCatching {
            open().use { socket ->
                parent.invokeOnCancellation { runCatching { socket.close() } }
                block(socket)
            }
        }.let(parent::resumeWith)
    })
}

suspend fun <T> OkHttpClient.lookupFetch(request: Request, read: (Response) -> T): T = suspendCancellableCoroutine { parent ->
    val call = newCall(request)
    // Registered before enqueue, so cancellation at any point cancels the call.
    parent.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, exception: IOException) {
            parent.resumeWithException(exception)
        }

        override fun onResponse(call: Call, response: Response) {
            // The response is closed after read, and an exception from read resumes the caller as
            // a failure.
            parent.resumeWith(runCatching { response.use(read) })
        }
    })
}

// Looks for the well-known ipv4only.arpa addresses (192.0.0.170/171) embedded at each NAT64 prefix length.
fun nat64Prefix(bytes: ByteArray): String? {
    if (bytes.size != 16) return null
    // Tries the longest length first, so the first match wins.
    listOf(96, 64, 56, 48, 40, 32).forEach { bits ->
        val start = bits / 8
        // For lengths below 96, byte 8 is skipped. For /56, start is 7, so the candidate bytes are
        // 7, 9, 10 and 11. For /64, they are bytes 9 to 12.
        val wellKnownIndices = (start until 16).filterNot { bits != 96 && it == 8 }
        val wellKnown = wellKnownIndices.take(4).map { bytes[it].toInt() and 255 }
        // Lengths below 96 also require byte 8 to be zero.
        if (wellKnown.take(3) == listOf(192, 0, 0) && wellKnown.last() in 170..171 &&
            (bits == 96 || bytes[8] == 0.toByte())) {
            // Keeps the first start bytes, zeroes the rest, and appends the length. For /96, this
            // keeps 12 bytes.
            return Addressing.display(ByteArray(16).also { bytes.copyInto(it, 0, 0, start) }) + "/$bits"
        }
    }
    return null
}

/**
 * Below Q, getAllByName may also return IPv4 answers, which nat64Prefix rejects by size.
 */
private suspend fun dns64Answers(network: Network): List<InetAddress> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
    suspendCancellableCoroutine { parent ->
        Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
            parent.resumeWith(runCatching { network.getAllByName("ipv4only.arpa").toList() })
        })
    }
} else suspendCancellableCoroutine { parent ->
    val signal = CancellationSignal()
    parent.invokeOnCancellation { signal.cancel() }
    // Makes an AAAA-only query that skips the cache, and runs the callback directly on the
    // resolver's thread.
    DnsResolver.getInstance().query(network, "ipv4only.arpa", DnsResolver.TYPE_AAAA, DnsResolver.FLAG_NO_CACHE_LOOKUP, Executor { it.run() }, signal,
        object : DnsResolver.Callback<List<InetAddress>> {
            override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                // A nonzero rcode fails the lookup with DnsStatus.
                if (rcode == 0) parent.resume(answer) else parent.resumeWithException(DnsStatus(rcode))
            }

            override fun onError(error: DnsResolver.DnsException) { parent.resumeWithException(error) }
        })
}

private fun Context.yesNo(value: Boolean): String = getString(if (value) R.string.lookup_yes else R.string.lookup_no)

/**
 * Connects with a 3500 ms timeout. Only an IOException is turned into report text; other
 * exceptions propagate.
 */
private suspend fun Context.tcp(network: Network, literal: String): String = try {
    socketIo({ network.socketFactory.createSocket() }) { it.connect(InetSocketAddress(InetAddress.getByAddress(Addressing.literal(literal)), 443), 3500) }
    getString(R.string.lookup_reachable)
} catch (error: IOException) {
    getString(R.string.lookup_failed, error.message.orEmpty())
}

suspend fun Context.ipv6Report(): String = coroutineScope {
    val manager = getSystemService(ConnectivityManager::class.java)!!
    // Without an active network or its link properties, the report fails instead of returning
    // text.
    val network = manager.activeNetwork ?: throw IOException(getString(R.string.lookup_offline))
    val properties = manager.getLinkProperties(network) ?: throw IOException(getString(R.string.lookup_offline))
    val addresses = properties.linkAddresses.map { it.address }
    val ipv4 = addresses.filterIsInstance<Inet4Address>()
    val ipv6 = addresses.filterIsInstance<Inet6Address>()
    // Keeps global unicast 2000::/3 addresses, whose top three bits are 001 (mask 224, value 32).
    val global = ipv6.filter { (it.address[0].toInt() and 224) == 32 }
    val none = getString(R.string.lookup_none)
    val ipv4Tcp = async { tcp(network, "1.1.1.1") }
    val ipv6Tcp = async { tcp(network, "2606:4700:4700::1111") }
    val dns64 = async {
        try {
            // distinct removes duplicate prefixes when several answers share one.
            dns64Answers(network).mapNotNull { nat64Prefix(it.address) }.distinct().joinToString().ifEmpty { none }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            getString(R.string.lookup_failed, error.message.orEmpty())
        }
    }
    buildList {
        add(getString(R.string.lookup_ipv4_addresses) + "\n" + ipv4.joinToString { Addressing.display(it.address) }.ifEmpty { none })
        add(getString(R.string.lookup_global_v6) + "\n" + global.joinToString { Addressing.display(it.address) }.ifEmpty { none })
        val defaults = properties.routes.filter { it.isDefaultRoute }
        // Sorts default routes by the address family of their destination.
        add(getString(R.string.lookup_default_routes) + "\nIPv4 · " + yesNo(defaults.any { it.destination.address is Inet4Address }) +
            "\nIPv6 · " + yesNo(defaults.any { it.destination.address is Inet6Address }))
        add("TCP 1.1.1.1:443\n" + ipv4Tcp.await())
        add("TCP [2606:4700:4700::1111]:443\n" + ipv6Tcp.await())
        add("DNS64 · ipv4only.arpa\n" + dns64.await())
        // LinkProperties.nat64Prefix exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(getString(R.string.lookup_platform_nat64) + "\n" +
            (properties.nat64Prefix?.toString() ?: none))
    }.joinToString("\n\n")
}
