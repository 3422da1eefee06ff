package com.ralrero.telcoaio.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class LanRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun link(id: Int, address: String) = LanLink(
        ShadowNetwork.newInstance(id),
        LinkProperties().apply { interfaceName = "wlan0"; addLinkAddress(LinkAddress(address)) },
        ShadowNetworkCapabilities.newInstance(),
    )

    @Test fun sweepTargetsStayInsideThePrivateSubnet() {
        val local = byteArrayOf(192.toByte(), 168.toByte(), 1, 10)
        assertEquals((1..32).map { "192.168.1.$it" }, LanSweep.targets(local, 24, " 192.168.1.1 ", 32))
        assertEquals(listOf("192.168.1.254"), LanSweep.targets(local, 24, "192.168.1.254", 1))
        // Another subnet, the network and broadcast addresses, 33 hosts, a public first address.
        for ((first, count) in listOf("192.168.2.1" to 1, "192.168.1.0" to 4, "192.168.1.250" to 6, "192.168.1.1" to 33, "203.0.113.5" to 1)) {
            assertNull("$first/$count", LanSweep.targets(local, 24, first, count))
        }
    }

    @Test fun changesAreSortedAddedAndMissing() {
        val changes = LanChanges.compare(setOf("b", "a", "c"), setOf("e", "c", "d", "a"))
        assertEquals(listOf("d", "e"), changes.added)
        assertEquals(listOf("b"), changes.missing)
    }

    @Test fun magicPacketTakesBothMacFormsAndRejectsMixedSeparators() {
        val packet = LanWake.packet("AA:BB:CC:DD:EE:01")!!
        assertEquals(102, packet.size)
        assertEquals(List(6) { 0xff.toByte() } + List(16) { listOf(0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0x01).map(Int::toByte) }.flatten(), packet.toList())
        assertEquals(packet.toList(), LanWake.packet("aabbccddee01")!!.toList())
        assertEquals(packet.toList(), LanWake.packet("aa-bb-cc-dd-ee-01")!!.toList())
        listOf("aa:bb-cc-dd-ee-01", "aabbccddee0", "aa:bb:cc:dd:ee:0g").forEach { assertNull(it, LanWake.packet(it)) }
    }

    @Test fun serviceTypesAreChecked() {
        assertEquals("_http._tcp", LanBonjour.type(" _HTTP._tcp. "))
        assertEquals("_ipp._udp", LanBonjour.type("_ipp._udp"))
        listOf("http._tcp", "_http._sctp", "_-x._tcp", "_http._tcp.local.").forEach { assertNull(it, LanBonjour.type(it)) }
    }

    @Test fun baselinesBelongToOneProfileAndNetwork() {
        val home = link(1, "192.168.1.10/24")
        val identity = lanIdentity("home", home)
        assertEquals(identity, lanIdentity(" home ", link(2, "192.168.1.20/24")))
        assertNotEquals(identity, lanIdentity("work", home))
        assertNotEquals(identity, lanIdentity("home", link(1, "192.168.2.10/24")))
        val store = LanStore(app)
        store.saveBaseline(identity, setOf("192.168.1.1"))
        assertEquals(setOf("192.168.1.1"), store.baseline(identity)!!.services)
        assertNull(store.baseline(lanIdentity("work", home)))
    }

    @Test fun aChangedNetworkAbortsASweep() {
        val network = LanNetwork(app)
        val action = LanAction(app, CoroutineScope(Dispatchers.Unconfined), null)
        val snapshot = mutableStateOf<Set<String>?>(emptySet())
        val records = mutableListOf<String>()
        // The sweep started on a network that is no longer the default one.
        assertNotEquals(4242, shadowOf(app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork).netId)
        val task = LanSweepTask(
            listOf("192.168.1.1"), network, link(4242, "192.168.1.10/24"), app, LanStore(app), action, { label, _ -> records += label },
            snapshot, mutableStateOf(""), "wlan0", false, mutableStateOf(null), mutableStateOf("home"),
        )
        val failure = assertThrows(InputError::class.java) { runBlocking { task.run() } }
        assertEquals(R.string.lan_network_changed, failure.resource)
        assertNull(snapshot.value)
        assertEquals(listOf<String>(), records)
    }
}
