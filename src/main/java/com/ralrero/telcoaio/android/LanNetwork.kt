/*
 * Collects the facts shown in a LAN report as rows pairing a string resource id with display text.
 * current reads the default network's link properties and capabilities into one LanLink, and watch
 * re-runs that read whenever the default network changes. details, wifi and device each turn one
 * source into label/value rows, leaving a row out when the platform reports the value as absent
 * instead of showing a placeholder.
 */
package com.ralrero.telcoaio.android

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.text.format.Formatter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Reads the device's network state for the LAN report. */
internal class LanNetwork(context: Context) {

    /**
     * The application context is used for the service lookups, so this object does not hold on to
     * whatever context the caller passed in.
     */
    private val app = context.applicationContext
    /**
     * requireNotNull makes construction fail with IllegalStateException if the connectivity
     * service is unavailable, so every later call can use cm without a null check.
     */
    private val cm = requireNotNull(app.getSystemService(ConnectivityManager::class.java))

    /** The live default — switches as the user moves between Wi-Fi and cellular. */
    fun current(): LanLink? {
        // If any of the three lookups returns null, for example because the network dropped
        // between calls, the result is null rather than a partly filled LanLink.
        val network = cm.activeNetwork ?: return null
        val properties = cm.getLinkProperties(network) ?: return null
        val capabilities = cm.getNetworkCapabilities(network) ?: return null
        return LanLink(network, properties, capabilities)
    }

    /** Emits the current link whenever the default network becomes available, is lost,
     *  or changes its capabilities or link properties. Conflated and de-duplicated. */
    fun watch(): Flow<LanLink?> = callbackFlow {
        // The callbacks only send Unit as a signal. The link is re-read in map through current(),
        // so each emitted value is a fresh snapshot rather than one built from callback arguments.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // trySend never suspends inside the platform callback. Because the flow is
                // conflated, only the latest signal matters, so a burst of callbacks collapses
                // into one re-read.
                trySend(Unit)
            }
            override fun onLost(network: Network) {
                trySend(Unit)
            }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                trySend(Unit)
            }
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                trySend(Unit)
            }
        }
        // A default-network callback follows whichever network is currently default, so a switch
        // from Wi-Fi to cellular arrives as onAvailable and related calls for the new network.
        cm.registerDefaultNetworkCallback(callback)
        // This initial signal makes a collector receive the present state immediately instead of
        // waiting for the first change.
        trySend(Unit)
        // The flow stays open until the collector cancels. Then the callback is unregistered.
        // distinctUntilChanged compares consecutive LanLink values with equals, so repeated
        // identical reads are dropped.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }
        .conflate()
        .map { current() }
        .distinctUntilChanged()

    /** The connected access point. SSID and BSSID are only included when
     *  [includeIdentity] is set; signal, frequency and link speed always are. */
    fun wifi(includeIdentity: Boolean): List<Pair<Int, String>> {
        val wm = app.getSystemService(WifiManager::class.java) ?: return emptyList()
        // If there is no Wi-Fi service or no connection info, the result is an empty list rather
        // than an error.
        val info = wm.connectionInfo ?: return emptyList()
        val rows = mutableListOf<Pair<Int, String>>()

        if (includeIdentity) {
            // The SSID arrives in quotes, so a value like "Home" becomes Home. Blank values and
            // the unknown-SSID placeholder produce no row.
            info.ssid?.removeSurrounding("\"")
                ?.takeUnless { it.isBlank() || it.equals("<unknown ssid>", ignoreCase = true) }
                ?.let { rows += R.string.lan_ssid to it }
            info.bssid
                ?.takeUnless {
                    // Blank values and these two all-zero-style addresses are treated as having no
                    // BSSID, so no row is added.
                    it.isBlank()
                        || it.equals("02:00:00:00:00:00", ignoreCase = true)
                        || it.equals("00:00:00:00:00:00", ignoreCase = true)
                }
                ?.let { rows += R.string.lan_bssid to it }
        }
        // WifiInfo hands out a sentinel rssi and 0 for frequency and link speed when it has
        // nothing to give; show the figure or say nothing.
        if (info.rssi in -126..-1) rows += R.string.lan_signal to "${info.rssi} dBm"
        // A value of zero or less means unknown. For example, 5180 is shown as 5180 MHz, while 0
        // adds no row.
        if (info.frequency > 0) rows += R.string.lan_frequency to "${info.frequency} MHz"
        if (info.linkSpeed > 0) rows += R.string.lan_speed to "${info.linkSpeed} Mbps"

        return rows
    }

    /** Transport, reachability and the addressing the property objects already decoded. */
    fun details(context: Context, link: LanLink): List<Pair<Int, String>> = buildList {
        // Any row whose value is blank, such as an empty address or DNS list, is removed by the
        // filter after the list is built.
        add(R.string.lan_transport to link.transports(context))
        add(
            R.string.lan_status to context.getString(
                if (link.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    R.string.lan_online else R.string.lan_unvalidated,
            ),
        )
        link.properties.interfaceName?.let { add(R.string.lan_interface to it) }
        add(
            R.string.lan_addresses to link.properties.linkAddresses.joinToString("\n") {
                "${it.address.hostAddress}/${it.prefixLength}"
            },
        )
        add(R.string.lan_gateways to link.gateways.joinToString("\n"))
        add(
            R.string.lan_dns to link.properties.dnsServers
                .mapNotNull { it.hostAddress }
                .joinToString("\n"),
        )
        // Private DNS state is only queried from API 28. In strict mode with no hostname set, the
        // generic "active" string is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && link.properties.isPrivateDnsActive) {
            add(R.string.lan_private_dns to (link.properties.privateDnsServerName ?: context.getString(R.string.lan_active)))
        }
        // MTU is only queried from API 29, and 0 means unknown, so no row is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && link.properties.mtu > 0) {
            add(R.string.lan_mtu to link.properties.mtu.toString())
        }
        // The mask is not a field on the link; it is derived from the first IPv4 address.
        link.properties.linkAddresses
            .firstOrNull { addr -> addr.address is Inet4Address }
            ?.let { linkAddress ->
                Addressing.subnet("${linkAddress.address.hostAddress}/${linkAddress.prefixLength}")?.netmask
                    ?.let { add(R.string.mask to it) }
            }
    }.filter { it.second.isNotBlank() }

    /** Every interface that is up, not loopback and holds an address, sorted by name:
     *  the name followed by its addresses in CIDR form. Empty if enumeration fails. */
    fun interfaces(): List<String> = runCatching {
        (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList())
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { it.name }
            .mapNotNull { iface ->
                iface.interfaceAddresses
                    .mapNotNull { interfaceAddress -> interfaceAddress.address?.hostAddress?.let { "$it/${interfaceAddress.networkPrefixLength}" } }
                    .takeIf { it.isNotEmpty() }
                    ?.let { (listOf(iface.name) + it).joinToString("\n") }
            }
    }.getOrDefault(emptyList())

    /** Why discovery cannot run on this link (mDNS needs a multicast-capable interface), or null. */
    fun discoveryWarning(context: Context, properties: LinkProperties): String? {
        val iface = properties.interfaceName?.let { runCatching { NetworkInterface.getByName(it) }.getOrNull() }
            ?: return context.getString(R.string.lan_no_interface)
        return if (runCatching { iface.supportsMulticast() }.getOrDefault(false)) null
        else context.getString(R.string.lan_no_multicast, iface.name)
    }

    /** The host device: model, screen, ABIs, memory and app storage. */
    fun device(context: Context): List<Pair<Int, String>> = buildList {
        val dm = context.resources.displayMetrics
        add(R.string.lan_device to "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
        add(R.string.lan_screen to "${dm.widthPixels} × ${dm.heightPixels} · ${dm.densityDpi} dpi")
        // joinToString's default separator gives a value like "arm64-v8a, armeabi-v7a".
        add(R.string.lan_cpu to Build.SUPPORTED_ABIS.joinToString())

        val mi = ActivityManager.MemoryInfo()
        // If the service is missing, mi keeps totalMem at 0, and the next line then adds no memory
        // row.
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(mi)
        if (mi.totalMem > 0) add(R.string.lan_memory to Formatter.formatFileSize(context, mi.totalMem))

        // Available and total space on the volume holding the app's files directory.
        val stat = StatFs(context.filesDir.path)
        // The formatted sizes fill the lan_space template in order: available first, then total.
        add(
            R.string.lan_storage to context.getString(
                R.string.lan_space,
                Formatter.formatFileSize(context, stat.availableBytes),
                Formatter.formatFileSize(context, stat.totalBytes),
            ),
        )
    }
}
