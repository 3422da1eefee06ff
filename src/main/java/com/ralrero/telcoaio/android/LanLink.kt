/*
 * Wraps one Android network with its link properties and capabilities and derives LAN facts from
 * them: whether it is Wi-Fi or Ethernet, its first private IPv4 address, its default-route
 * gateways and a readable list of transports.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import java.net.Inet4Address

data class LanLink(
    val network: Network,
    val properties: LinkProperties,
    val capabilities: NetworkCapabilities,
) {

    val isLocal: Boolean
        get() = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

    /**
     * Null when no IPv4 address passes LanSweep.privateAddress, for example on a link with only
     * IPv6 addresses.
     */
    val ipv4: LinkAddress?
        get() = properties.linkAddresses.firstOrNull {
            val address = it.address
            address is Inet4Address && LanSweep.privateAddress(address.address)
        }

    val gateways: List<String>
        get() = properties.routes
            .filter(RouteInfo::isDefaultRoute)
            .mapNotNull { it.gateway?.hostAddress }

    /**
     * Joined with Kotlin's default ", " separator, for example "Wi-Fi, VPN"; empty when none of
     * the listed transports match.
     */
    fun transports(context: Context): String = listOf(
        NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
        NetworkCapabilities.TRANSPORT_CELLULAR to context.getString(R.string.lan_cellular),
        NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "VPN",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "Bluetooth",
    ).filter { capabilities.hasTransport(it.first) }
        .joinToString { it.second }
}
