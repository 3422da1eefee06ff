package com.ralrero.telcoaio.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The LAN tools through the app. The test host is a network namespace joined to this machine by a
 * veth pair on 192.168.250.0/29 (this side .1, the namespace .2), made before and removed after
 * each test; the app's Wi-Fi link is that veth end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LanToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun ip(vararg args: String) {
        val process = ProcessBuilder(listOf("ip") + args).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "ip ${args.joinToString(" ")}: $text" }
    }

    @Before fun makeHost() {
        removeHost()
        ip("netns", "add", NS)
        ip("link", "add", HOST, "type", "veth", "peer", "name", PEER, "netns", NS)
        ip("addr", "add", "192.168.250.1/29", "dev", HOST)
        ip("link", "set", HOST, "up")
        ip("-n", NS, "addr", "add", "192.168.250.2/29", "dev", PEER)
        ip("-n", NS, "link", "set", PEER, "up")
        // The app's default network is a validated Wi-Fi link on the veth end.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = HOST
            addLinkAddress(LinkAddress("192.168.250.1/29"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddresses.parseNumericAddress("192.168.250.6"), HOST))
        })
    }

    @After fun removeHost() {
        runCatching { ip("link", "del", HOST) }
        runCatching { ip("netns", "del", NS) }
    }

    private fun open(tool: Tool) {
        val title = rule.activity.getString(tool.title)
        rule.onNodeWithTag("tool-search").performTextInput(title)
        rule.onNodeWithTag("row-$title").performClick()
    }

    private fun type(label: Int, value: String) =
        rule.onNode(hasSetTextAction() and hasText(rule.activity.getString(label))).performScrollTo().performTextReplacement(value)

    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun run(): String {
        rule.onNodeWithTag("lan_run").performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText(rule.activity.getString(R.string.cancel)).fetchSemanticsNodes().isEmpty() }
        return rule.onNodeWithTag("lan_result").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun recorded() = ViewModelProvider(rule.activity)[ToolboxModel::class.java].history.first().let { it.query.input to it.result }

    @Test fun networkInfoShowsLinkWifiInterfacesAndDevice() {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("LabNet")
        shadowOf(info).setRssi(-50)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        open(Tool.NETWORK_INFO)
        listOf("Wi-Fi", "192.168.250.1/29", "192.168.250.6", "-50 dBm", "$HOST\n", "robolectric").forEach { assertTrue(it, shown(it)) }
        // The SSID needs the location permission.
        assertTrue(!shown("LabNet"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(rule.activity.getString(R.string.lan_wifi_lookup))
        rule.waitUntil(5_000) { shown("LabNet") }
    }

    @Test fun bonjourDiscoversAndResolvesAServiceOnTheLink() {
        open(Tool.BONJOUR)
        rule.onNodeWithTag("lan_run").performClick()
        val nsd = shadowOf(rule.activity.getSystemService(NsdManager::class.java))
        rule.waitUntil(5_000) { nsd.getDiscoveryListeners("_http._tcp")?.isNotEmpty() == true }
        nsd.getDiscoveryListeners("_http._tcp")!!.single().apply {
            onDiscoveryStarted("_http._tcp")
            onServiceFound(NsdServiceInfo().apply { serviceName = "Lab printer"; serviceType = "_http._tcp." })
        }
        rule.waitUntil(20_000) { shown("1 services") }
        assertEquals("_http._tcp" to "1 services\nLab printer._http._tcp", recorded())
        click("Lab printer._http._tcp")
        val found = NsdServiceInfo().apply { serviceName = "Lab printer"; serviceType = "_http._tcp." }
        rule.waitUntil(5_000) { nsd.getResolveListeners(found)?.isNotEmpty() == true }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Lab printer"
            serviceType = "._http._tcp"
            hostAddresses = listOf(InetAddress.getByName("192.168.250.2"))
            port = 8080
            setAttribute("path", "/admin")
        })
        val text = "Lab printer._http._tcp\n192.168.250.2:8080\npath = /admin"
        rule.waitUntil(5_000) { shown(text) }
        assertEquals("Lab printer" to text, recorded())
    }

    @Test fun pingSweepPingsTheRangeInsideTheSubnet() {
        open(Tool.PING_SWEEP)
        type(R.string.lan_first_address, "192.168.250.2")
        type(R.string.lan_count, "5")
        val report = run()
        assertEquals(listOf("1 of 5 hosts responded", "192.168.250.2   responded") + (3..6).map { "192.168.250.$it   no reply" }, report.lines())
        assertEquals("192.168.250.2 – 192.168.250.6" to report, recorded())
        // A count that leaves the subnet never starts.
        type(R.string.lan_count, "6")
        rule.onNodeWithTag("lan_run").performClick()
        assertTrue(shown(rule.activity.getString(R.string.lan_invalid_range)))
    }

    @Test fun pingSweepReportsALinkWithoutInterface() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setLinkProperties(cm.activeNetwork!!, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.250.1/29")) })
        open(Tool.PING_SWEEP)
        type(R.string.lan_first_address, "192.168.250.2")
        type(R.string.lan_count, "1")
        rule.onNodeWithTag("lan_run").performScrollTo().performClick()
        rule.waitUntil(5_000) { shown(rule.activity.getString(R.string.lan_no_interface)) }
    }

    @Test fun networkWatchComparesHostsWithTheBaselineAndAlerts() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open(Tool.NETWORK_WATCH)
        type(R.string.lan_profile, "lab")
        type(R.string.lan_first_address, "192.168.250.2")
        type(R.string.lan_count, "5")
        rule.onNode(isToggleable() and hasAnySibling(hasText(rule.activity.getString(R.string.lan_alerts)))).performScrollTo().performClick()
        assertEquals("1 of 5 hosts responded\n192.168.250.2   responded", run())
        click(rule.activity.getString(R.string.lan_save_baseline))
        rule.waitUntil(5_000) { shown(": 1 entries") }
        ip("-n", NS, "addr", "add", "192.168.250.3/29", "dev", PEER)
        // A fresh neighbour entry, so the first ping to .3 is not held by the earlier failed lookup.
        ip("neigh", "flush", "dev", HOST)
        assertEquals("2 of 5 hosts responded\n192.168.250.2   responded\n192.168.250.3   responded\nAdded\n192.168.250.3\nMissing\n—", run())
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("1 new hosts on lab", alert.extras.getString("android.title"))
        // A name and note for a host, kept per profile.
        click("192.168.250.3")
        type(R.string.lan_device_name, "NAS")
        click(rule.activity.getString(R.string.lan_save))
        rule.waitUntil(5_000) { shown("192.168.250.3 · NAS") }
        assertEquals("NAS" to "", LanStore(app).annotation("lab", "192.168.250.3"))
        // Discovery in watch mode browses every known type against the profile's service baseline.
        LanStore(app).saveBaseline(lanIdentity("lab", LanNetwork(app).current()), setOf("Old box._ssh._tcp"))
        click(rule.activity.getString(R.string.lan_discover))
        type(R.string.lan_profile, "lab")
        rule.onNodeWithTag("lan_run").performScrollTo().performClick()
        val nsd = shadowOf(rule.activity.getSystemService(NsdManager::class.java))
        rule.waitUntil(5_000) { LanBonjour.types.all { nsd.getDiscoveryListeners(it)?.isNotEmpty() == true } }
        LanBonjour.types.forEach { nsd.getDiscoveryListeners(it)!!.single().onDiscoveryStarted(it) }
        nsd.getDiscoveryListeners("_ssh._tcp")!!.single().onServiceFound(NsdServiceInfo().apply { serviceName = "Lab server"; serviceType = "_ssh._tcp." })
        val services = "1 services\n\nAdded\nLab server._ssh._tcp\n\nMissing\nOld box._ssh._tcp"
        rule.waitUntil(20_000) { shown(services) }
        assertEquals("lab" to services + "\nLab server._ssh._tcp", recorded())
    }

    @Test fun wakeOnLanKeepsDevicesAndSendsTheMagicPacket() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { receiver ->
            receiver.soTimeout = 5_000
            open(Tool.WOL)
            for ((name, mac) in listOf("Desk" to "aa-bb-cc-dd-ee-ff", "NAS" to "001122334455")) {
                type(R.string.lan_device_name, name)
                type(R.string.lan_mac, mac)
                type(R.string.lan_target, "127.0.0.1")
                type(R.string.lan_port, receiver.localPort.toString())
                click(rule.activity.getString(R.string.lan_save_device))
            }
            click(rule.activity.getString(R.string.lan_move_up))
            click(rule.activity.getString(R.string.lan_delete), 1)
            click(rule.activity.getString(R.string.lan_undo))
            click(rule.activity.getString(R.string.lan_edit), 1)
            type(R.string.lan_device_name, "Desk PC")
            click(rule.activity.getString(R.string.lan_save_device))
            assertEquals(listOf("NAS", "Desk PC"), LanStore(app).devices().map { it.name })
            click(rule.activity.getString(R.string.lan_send), 1)
            val packet = DatagramPacket(ByteArray(200), 200).also(receiver::receive)
            assertArrayEquals(LanWake.packet("aa:bb:cc:dd:ee:ff"), packet.data.copyOf(packet.length))
            val text = "Magic packet sent to Desk PC (127.0.0.1:${receiver.localPort})."
            rule.waitUntil(5_000) { shown(text) }
            assertEquals("Desk PC" to text, recorded())
        }
    }

    private companion object {
        const val NS = "lantest"
        const val HOST = "lanhost0"
        const val PEER = "lanpeer0"
    }
}
