/*
 * Finds DNS-SD services on the local network through Android's NsdManager and turns one chosen
 * service into readable text. scan starts one discovery listener per distinct type and waits until
 * all have started. It then collects found and lost services into a shared map for a fixed window
 * and stops every listener at the end. resolve asks for one service's addresses, port and TXT
 * attributes. type normalizes a type string and accepts only the _name._tcp or _name._udp form.
 */
package com.ralrero.telcoaio.android

import android.annotation.SuppressLint
import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object LanBonjour {
    val types = listOf("_http._tcp", "_ipp._tcp", "_airplay._tcp", "_googlecast._tcp", "_smb._tcp", "_ssh._tcp")

    /**
     * Trims whitespace and trailing dots and lowercases before matching, so " _HTTP._tcp. "
     * returns "_http._tcp", while "_http._tcp.local" or a name over 15 characters returns null.
     */
    fun type(value: String): String? {
        val normalized = value.trim().trimEnd('.').lowercase()
        return normalized.takeIf { it.matches(Regex("_[a-z0-9](?:[a-z0-9-]{0,13}[a-z0-9])?\\._(tcp|udp)")) }
    }

    /**
     * Dots around the type are trimmed and the type is lowercased, so found and lost reports for
     * one service land on the same map entry, while one name under two types stays distinct.
     */
    fun key(info: NsdServiceInfo) = info.serviceName + "." + info.serviceType.trim('.').lowercase()

    suspend fun scan(context: Context, network: Network?, types: List<String>, milliseconds: Long = 6_000L): List<NsdServiceInfo> = coroutineScope {
        val manager = requireNotNull(context.getSystemService(NsdManager::class.java))
        val found = linkedMapOf<String, NsdServiceInfo>()
        val failure = CompletableDeferred<String>()
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        // The lock is created only below API 34 and is held from acquire until the finally block.
        val multicastLock = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.applicationContext.getSystemService(WifiManager::class.java)
                ?.createMulticastLock("telcoaio-mdns")
        } else {
            null
        }
        multicastLock?.acquire()
        try {
            val started = mutableListOf<CompletableDeferred<Unit>>()
            for (type in types.distinct()) {
                val ready = CompletableDeferred<Unit>()
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        // A start failure fails this listener's ready deferred, so the start wait
                        // rethrows it as the scan's exception.
                        ready.completeExceptionally(IOException(context.getString(R.string.lan_nsd_error, errorCode)))
                    }
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                        // A stop failure that arrives during the collection window ends the scan
                        // with this message.
                        failure.complete(context.getString(R.string.lan_nsd_error, errorCode))
                    }
                    override fun onDiscoveryStarted(serviceType: String) {
                        ready.complete(Unit)
                    }
                    override fun onDiscoveryStopped(serviceType: String) = Unit
                    override fun onServiceFound(info: NsdServiceInfo) {
                        // Callbacks can run on another thread than the coroutine, so the map is
                        // only touched under its own lock. A repeat report replaces the entry, and
                        // a loss removes it.
                        synchronized(found) { found[key(info)] = info }
                    }
                    override fun onServiceLost(info: NsdServiceInfo) {
                        synchronized(found) { found.remove(key(info)) }
                    }
                }
                // Only API 33 and above can bind discovery to the given network. Older versions
                // ignore network.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, network, context.mainExecutor, listener)
                } else {
                    @Suppress("DEPRECATION")
                    manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                }
                listeners.add(listener)
                started.add(ready)
            }
            // The start wait is fixed at 6 s, whatever milliseconds is.
            if (withTimeoutOrNull(6_000L) { started.awaitAll() } == null) throw IOException(context.getString(R.string.lan_nsd_timeout))
            // This times the collection window. If nothing fails, it returns null after
            // milliseconds (6000 by default) and the snapshot is taken.
            withTimeoutOrNull(milliseconds) { throw IOException(failure.await()) }
            // Keys that differ only in case compare equal here and collapse into one entry.
            synchronized(found) { found.toSortedMap(String.CASE_INSENSITIVE_ORDER).values.toList() }
        } finally {
            // Runs on success, failure and cancellation. Each stop is wrapped, so one throwing
            // stop skips neither the others nor the lock release.
            listeners.forEach { runCatching { manager.stopServiceDiscovery(it) } }
            multicastLock?.release()
        }
    }

    @SuppressLint("NewApi")
    suspend fun resolve(context: Context, info: NsdServiceInfo): String {
        val manager = requireNotNull(context.getSystemService(NsdManager::class.java))
        // A timeout after 8 s cancels the suspension and yields null, which becomes the timeout
        // exception.
        return withTimeoutOrNull(8_000L) { suspendCancellableCoroutine { continuation ->
            val callback = object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    // The isActive check keeps a late callback from resuming a continuation that
                    // the timeout already cancelled.
                    if (continuation.isActive) continuation.resumeWithException(IOException(context.getString(R.string.lan_nsd_error, errorCode)))
                }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        serviceInfo.hostAddresses
                    } else {
                        @Suppress("DEPRECATION")
                        listOfNotNull(serviceInfo.host)
                    }
                    // The text is built as follows: first the key, then one host:port line per
                    // address, with IPv6 hosts in brackets (e.g. "[fe80::1]:631"), then the
                    // attributes sorted by name. Each value is decoded as UTF-8 and cut to 256
                    // characters, and a null value gives "name = ".
                    val lines = mutableListOf(key(serviceInfo))
                    for (address in addresses) {
                        val host = address.hostAddress ?: continue
                        lines.add(if (':' in host) "[$host]:${serviceInfo.port}" else "$host:${serviceInfo.port}")
                    }
                    for ((name, value) in serviceInfo.attributes.toSortedMap()) {
                        val text = value?.toString(Charsets.UTF_8).orEmpty().take(256)
                        lines.add("$name = $text")
                    }
                    if (continuation.isActive) continuation.resume(lines.joinToString("\n"))
                }
            }
            manager.resolveService(info, callback)
            // Only on API 34 and above does cancellation also stop the pending resolution.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                continuation.invokeOnCancellation { runCatching { manager.stopServiceResolution(callback) } }
            }
        } } ?: throw IOException(context.getString(R.string.lan_nsd_timeout))
    }
}
