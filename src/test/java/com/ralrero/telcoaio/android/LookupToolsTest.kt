package com.ralrero.telcoaio.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import androidx.test.core.app.ApplicationProvider
import com.ralrero.telcoaio.stubs.LookupStandIns
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Type

@RunWith(RobolectricTestRunner::class)
class LookupToolsTest {
    private val stand = LookupStandIns()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val client = OkHttpClient.Builder().sslSocketFactory(stand.trust.sslSocketFactory(), stand.trust.trustManager).build()
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val saved = LinkedHashMap(lookupResolvers)
    private val udp = Resolver("Udp", "127.0.0.1", udpPort = stand.dnsPort)

    private fun diagnostics(rdap: String = "${stand.url}/rdap/", whois: Int = stand.whoisPort, ip: String = "${stand.url}/ip",
                            geo: String? = "${stand.url}/geo/", trusted: Boolean = true) =
        Diagnostics(context, client, "${stand.url}/resolve", ip, stand.trust.sslSocketFactory().takeIf { trusted }, rdap, "127.0.0.1" to whois, geo)

    private fun run(tool: Tool, input: String, engine: Diagnostics = diagnostics(), change: Query.() -> Query = { this }) =
        runBlocking { engine.run(Query(tool, input).change()) }

    private fun inputError(tool: Tool, input: String, engine: Diagnostics = diagnostics(), change: Query.() -> Query = { this }) =
        context.getString(assertThrows(InputError::class.java) { run(tool, input, engine, change) }.resource)

    private fun failure(tool: Tool, input: String, change: Query.() -> Query = { this }) =
        assertThrows(IOException::class.java) { run(tool, input, change = change) }.message.orEmpty()

    @After fun close() {
        stand.close()
        lookupResolvers.clear()
        lookupResolvers.putAll(saved)
    }

    @Test fun dnsEveryTypeOverJsonWireAndUdpWithTcpRetry() {
        lookupResolvers["quad9"] = Resolver("Wire", "${stand.url}/dns-query")
        lookupResolvers["alidns"] = udp
        val inputs = mapOf("PTR" to "192.0.2.1", "SRV" to "_sip._tcp.example.test", "CNAME" to "www.example.test")
        val data = mapOf("A" to "192.0.2.1", "AAAA" to "2001:db8::1", "MX" to "10 mail.example.test", "TXT" to "\"v=spf1 -all\"",
            "NS" to "ns1.example.test", "CNAME" to "example.test", "SOA" to "ns1.example.test hostmaster.example.test 1 3600 600 86400 300",
            "PTR" to "example.test", "SRV" to "10 5 5060 sip.example.test", "CAA" to "0 issue \"ca.example.test\"")
        for (resolver in listOf("default", "quad9", "alidns")) for (type in Diagnostics.recordTypes.values) {
            val report = run(Tool.DNS, inputs[type] ?: "example.test") { copy(type = type, resolver = resolver) }
            assertTrue(report, report.contains("   $type   TTL 300\n"))
            if (resolver != "default") assertTrue(report, report.endsWith("\n" + data[type]))
        }
        // 40 A records do not fit 512 bytes of UDP: TC is set and the query is repeated over TCP.
        assertEquals(40, Regex(" A   TTL").findAll(run(Tool.DNS, "big.example.test") { copy(resolver = "alidns") }).count())
        val custom = run(Tool.DNS, "ns1.example.test") { copy(resolver = "custom", customResolver = "${stand.url}/dns-query") }
        assertTrue(custom, custom.startsWith("127.0.0.1 · ") && custom.endsWith("\n192.0.2.53"))
    }

    @Test fun dnsErrors() {
        assertEquals("Invalid domain name", inputError(Tool.DNS, "a..example.test"))
        assertEquals("Invalid domain name", inputError(Tool.DNS, "-a.example.test"))
        assertEquals("Invalid resolver", inputError(Tool.DNS, "example.test") { copy(resolver = "custom", customResolver = "udp://127.0.0.1:0") })
        assertEquals("DNS status 3 (NXDOMAIN)", failure(Tool.DNS, "nope.example.test"))
        assertEquals("DNS status 2 (SERVFAIL)", failure(Tool.DNS, "example.org") { copy(resolver = "custom", customResolver = "udp://127.0.0.1:${stand.dnsPort}") })
        val reply = Message.newQuery(Record.newRecord(Name.fromString("example.test."), Type.A, DClass.IN))
            .apply { header.id = 7; header.setFlag(Flags.QR.toInt()) }.toWire()
        assertEquals(emptyList<DnsRecord>(), decodeDns(reply, DnsQuestion("example.test", 1, 7)))
        for ((bytes, question) in listOf(reply to DnsQuestion("example.test", 1, 8), reply to DnsQuestion("other.test", 1, 7),
                reply to DnsQuestion("example.test", 28, 7), reply.copyOf(20) to DnsQuestion("example.test", 1, 7))) {
            assertEquals("Malformed DNS response", assertThrows(IOException::class.java) { decodeDns(bytes, question) }.message)
        }
    }

    @Test fun reverseDns() {
        val found = run(Tool.REVERSE, "192.0.2.1")
        assertTrue(found, found.endsWith("1.2.0.192.in-addr.arpa.   PTR   TTL 300\nexample.test."))
        assertEquals("No answer", run(Tool.REVERSE, "192.0.2.99"))
        assertEquals("Invalid IP address", inputError(Tool.REVERSE, "192.0.2.256"))
        assertEquals("Invalid IP address", inputError(Tool.REVERSE, "example.test"))
    }

    @Test fun dnsBenchmarkRanksResolvers() {
        lookupResolvers.clear()
        lookupResolvers["closed"] = Resolver("Closed", "https://127.0.0.1:$closedPort/dns-query")
        lookupResolvers["json"] = Resolver("Json", "${stand.url}/resolve", true)
        lookupResolvers["udp"] = udp
        var t0 = System.nanoTime()
        val ranked = run(Tool.DNS_BENCHMARK, "example.test").split("\n\n")
        System.err.println("BENCH1 ${(System.nanoTime()-t0)/1000000} $ranked"); t0 = System.nanoTime()
        System.err.println("BENCH2 " + run(Tool.DNS_BENCHMARK, " ") + " " + (System.nanoTime()-t0)/1000000)
        assertEquals(listOf("3/3", "3/3", "0/3"), ranked.map { it.lines()[0].substringAfter(" · ") })
        assertTrue(ranked[2], ranked[2].startsWith("Closed · 0/3\n"))
        // A blank input benchmarks example.com, which the stand-in does not serve.
        assertTrue(run(Tool.DNS_BENCHMARK, " ").split("\n\n").all { it.contains("0/3") })
    }

    @Test fun whoisViaRdapAndWhoisFallback() {
        val domain = run(Tool.WHOIS, "EXAMPLE.test")
        listOf("Name\nexample.test", "Status\nactive", "Name servers\nns1.example.test\nns2.example.test",
            "Events\nregistration · 2020-01-01T00:00:00Z", "Entities\nregistrant · Example Org", "Provider\nRDAP · 127.0.0.1").forEach {
            assertTrue(domain, domain.contains(it))
        }
        val network = run(Tool.WHOIS, "192.0.2.77")
        assertTrue(network, network.contains("Range\n192.0.2.0 – 192.0.2.255\n\nCountry\nZZ"))
        val fallback = run(Tool.WHOIS, "as64505", diagnostics(rdap = "https://127.0.0.1:$closedPort/"))
        assertTrue(fallback, fallback.startsWith("WHOIS · 127.0.0.1:${stand.whoisPort}\n\n") && fallback.contains("name: EXAMPLE-AS"))
        assertEquals("No registry record found", inputError(Tool.WHOIS, "missing.test", diagnostics(whois = closedPort)))
        assertEquals("Enter a domain, IP address or AS number", inputError(Tool.WHOIS, "AS4294967296"))
    }

    @Test fun subnetCalculator() {
        assertEquals(listOf("192.168.1.0/24", "255.255.255.0", "0.0.0.255", "C", "Reserved or private", "192.168.1.255", "192.168.1.1",
            "192.168.1.254", "256", "254"), run(Tool.SUBNET, " 192.168.1.10/24 ").split("\n\n").map { it.substringAfter('\n') })
        val mask = run(Tool.SUBNET, "8.8.4.4/255.255.255.252")
        assertTrue(mask, mask.contains("Network\n8.8.4.4/30") && mask.contains("Class\nA") && mask.contains("Public") && mask.endsWith("Usable hosts\n2"))
        assertEquals(listOf("2001:db8::/64", "Reserved or private", "2001:db8::", "2001:db8::ffff:ffff:ffff:ffff", "18446744073709551616",
            "18446744073709551616"), run(Tool.SUBNET, "2001:db8::1%wlan0/64").split("\n\n").map { it.substringAfter('\n') })
        for (bad in listOf("1.2.3.4/33", "1.2.3.4/255.0.255.0", "1.2.3/24", "1.2.3.256", "2001:db8::g/64", "fe80::1%/64", "1::2::3/64")) {
            assertEquals(bad, "Invalid subnet or mask", inputError(Tool.SUBNET, bad))
        }
    }

    @Test fun publicIpWithGeolocation() {
        assertEquals("Address\n127.0.0.1\n\nProvider\nipify\n\nASN\nAS64500\n\nOrganization\nExample Org\n\nISP\nExample ISP\n\n" +
            "Region\nZZ / Loopback / Localhost\n\nLocation source\n127.0.0.1", run(Tool.PUBLIC_IP, ""))
        assertEquals("Address\n127.0.0.1\n\nProvider\nipify", run(Tool.PUBLIC_IP, "", diagnostics(geo = null)))
        assertEquals("Invalid response", inputError(Tool.PUBLIC_IP, "", diagnostics(ip = "${stand.url}/resolve?name=example.test&type=A")))
    }

    @Test fun ipv6ReportProbesStayLocal() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { listener ->
            // IPv4 probes reach a local listener, IPv6 probes a closed local port.
            Shadow.extract<ShadowNetwork>(network).setSocketFactory(object : SocketFactory() {
                override fun createSocket() = object : Socket() {
                    override fun connect(endpoint: SocketAddress, timeout: Int) = super.connect(InetSocketAddress("127.0.0.1",
                        if ((endpoint as InetSocketAddress).address is Inet4Address) listener.localPort else closedPort), timeout)
                }
                override fun createSocket(host: String, port: Int) = error("unused")
                override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = error("unused")
                override fun createSocket(host: InetAddress, port: Int) = error("unused")
                override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = error("unused")
            })
            fun report(vararg addresses: String): String {
                Shadow.extract<ShadowConnectivityManager>(manager).setLinkProperties(network, LinkProperties().apply {
                    addresses.forEach { addLinkAddress(LinkAddress(it)); addRoute(RouteInfo(IpPrefix(if (':' in it) "::/0" else "0.0.0.0/0"))) }
                })
                return run(Tool.IPV6, "")
            }
            val dual = report("192.0.2.10/24", "2001:db8::10/64", "fe80::1/64")
            assertTrue(dual, dual.startsWith("IPv4 addresses\n192.0.2.10\n\nGlobal IPv6 addresses\n2001:db8::10\n\n" +
                "Default routes\nIPv4 · Yes\nIPv6 · Yes\n\nTCP 1.1.1.1:443\nReachable\n\nTCP [2606:4700:4700::1111]:443\nFailed: "))
            System.err.println("V6REPORT " + dual)
            val v4 = report("192.0.2.10/24")
            assertTrue(v4, v4.contains("Global IPv6 addresses\nNone\n\nDefault routes\nIPv4 · Yes\nIPv6 · No"))
        }
    }

    @Test fun httpInspector() = MockWebServer().use { server ->
        val start = server.url("/start").toString()
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/next"))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody("hello"))
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/next"))
        val followed = run(Tool.HTTP, start)
        listOf("Response\n200 OK", "Received\n5 B", "Redirects\n302  $start\n200  ${server.url("/next")}", "Preview\nhello", "\nTLS   —\n").forEach {
            assertTrue(followed, followed.contains(it))
        }
        assertTrue(followed, Regex("\nTCP   [0-9.]+ ms\nTLS   —\nTTFB   [0-9.]+ ms").containsMatchIn(followed))
        val stopped = run(Tool.HTTP, start) { copy(method = "HEAD", follow = false) }
        assertTrue(stopped, stopped.startsWith("Response\n302 ") && stopped.contains("Redirects\n302  $start\n") && !stopped.contains("Preview"))
        repeat(2) { server.takeRequest() }
        assertEquals("HEAD", server.takeRequest().method)
        for ((url, method) in listOf("http://user:secret@127.0.0.1/" to "GET", "http://127.0.0.1/" to "PUT", "http://" to "GET")) {
            assertEquals("Invalid URL", inputError(Tool.HTTP, url) { copy(method = method) })
        }
    }

    @Test fun tlsInspector() {
        val target = stand.url.removePrefix("https://")
        val verified = run(Tool.TLS, target)
        assertTrue(verified, verified.startsWith("Verified chain\n\nProtocol\nTLS") && verified.contains("Certificate 1\n") && verified.contains("SAN\n127.0.0.1\n"))
        // Without the stand-in's trust the handshake fails, and the chain it was shown is appended.
        val failed = assertThrows(SSLHandshakeException::class.java) { run(Tool.TLS, target, diagnostics(trusted = false)) }.message.orEmpty()
        assertTrue(failed, failed.contains("\n\nCertificate 1\n") && failed.contains("SHA-256\n"))
        for (bad in listOf("", "127.0.0.1/path", "user@127.0.0.1", "a b")) assertEquals("Invalid host", inputError(Tool.TLS, bad))
    }
}
