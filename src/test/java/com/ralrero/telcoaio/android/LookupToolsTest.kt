package com.ralrero.telcoaio.android

import android.content.Context
import android.net.*
import androidx.test.core.app.ApplicationProvider
import com.ralrero.telcoaio.stubs.LookupStandIns
import java.net.*
import javax.net.SocketFactory
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.xbill.DNS.*

@RunWith(RobolectricTestRunner::class)
class LookupToolsTest {
    private val stand = LookupStandIns()
    private val url = stand.url
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = OkHttpClient.Builder().sslSocketFactory(stand.trust.sslSocketFactory(), stand.trust.trustManager).build()
    private val closed = ServerSocket(0).use { it.localPort }
    private val saved = LinkedHashMap(lookupResolvers)
    private val udp = Resolver("Udp", "127.0.0.1", udpPort = stand.dnsPort)

    private fun diagnostics(rdap: String = "$url/rdap/", whois: Int = stand.whoisPort, ip: String = "$url/ip", geo: String? = "$url/geo/", trusted: Boolean = true) =
        Diagnostics(context, client, "$url/resolve", ip, stand.trust.sslSocketFactory().takeIf { trusted }, rdap, "127.0.0.1" to whois, geo)

    private fun run(tool: Tool, input: String, engine: Diagnostics = diagnostics(), change: Query.() -> Query = { this }) =
        runBlocking { engine.run(Query(tool, input).change()) }

    // An InputError's text, or the exception's message.
    private fun fails(tool: Tool, input: String, engine: Diagnostics = diagnostics(), change: Query.() -> Query = { this }) =
        assertThrows(Exception::class.java) { run(tool, input, engine, change) }.let { if (it is InputError) context.getString(it.resource) else it.message!! }

    @After fun close() {
        stand.close()
        lookupResolvers.clear()
        lookupResolvers.putAll(saved)
    }

    @Test fun dnsEveryTypeOverEachResolverKind() {
        lookupResolvers["quad9"] = Resolver("Wire", "$url/dns-query")
        lookupResolvers["alidns"] = udp
        val inputs = mapOf("PTR" to "192.0.2.1", "SRV" to "_sip._tcp.example.test", "CNAME" to "www.example.test")
        val data = mapOf("A" to "192.0.2.1", "AAAA" to "2001:db8::1", "MX" to "10 mail.example.test", "TXT" to "\"v=spf1 -all\"", "CNAME" to "example.test",
            "SOA" to "ns1.example.test hostmaster.example.test 1 3600 600 86400 300", "SRV" to "10 5 5060 sip.example.test", "CAA" to "0 issue \"ca.example.test\"")
        for (resolver in listOf("default", "quad9", "alidns")) for (type in Diagnostics.recordTypes.values) {
            val report = run(Tool.DNS, inputs[type] ?: "example.test") { copy(type = type, resolver = resolver) }
            assertTrue(report, report.contains("   $type   TTL 300\n"))
            if (resolver != "default") data[type]?.let { assertTrue(report, report.endsWith("\n$it")) }
        }
        // 40 A records overflow 512 bytes of UDP: TC is set and TCP repeats the query.
        assertEquals(40, Regex(" A   TTL").findAll(run(Tool.DNS, "big.example.test") { copy(resolver = "alidns") }).count())
        val custom = run(Tool.DNS, "ns1.example.test") { copy(resolver = "custom", customResolver = "$url/dns-query") }
        assertTrue(custom, custom.startsWith("127.0.0.1 · ") && custom.endsWith("\n192.0.2.53"))
    }

    @Test fun dnsErrors() {
        assertEquals("Invalid domain name", fails(Tool.DNS, "a..example.test"))
        assertEquals("Invalid resolver", fails(Tool.DNS, "example.test") { copy(resolver = "custom", customResolver = "udp://127.0.0.1:0") })
        assertEquals("DNS status 3 (NXDOMAIN)", fails(Tool.DNS, "nope.example.test"))
        assertEquals("DNS status 2 (SERVFAIL)", fails(Tool.DNS, "example.org") { copy(resolver = "custom", customResolver = "udp://127.0.0.1:${stand.dnsPort}") })
        val reply = Message.newQuery(Record.newRecord(Name.fromString("example.test."), Type.A, DClass.IN))
            .apply { header.id = 7; header.setFlag(Flags.QR.toInt()) }.toWire()
        // Another id, another question, or bytes cut short.
        for ((bytes, question) in listOf(reply to DnsQuestion("example.test", 1, 8), reply to DnsQuestion("example.test", 28, 7),
                reply.copyOf(20) to DnsQuestion("example.test", 1, 7))) {
            assertEquals("Malformed DNS response", assertThrows(Exception::class.java) { decodeDns(bytes, question) }.message)
        }
    }

    @Test fun reverseDns() {
        assertTrue(run(Tool.REVERSE, "192.0.2.1").endsWith("\n\n1.2.0.192.in-addr.arpa.   PTR   TTL 300\nexample.test."))
        assertEquals("No answer", run(Tool.REVERSE, "192.0.2.99"))
        assertEquals("Invalid IP address", fails(Tool.REVERSE, "192.0.2.256"))
    }

    @Test fun dnsBenchmarkRanksResolvers() {
        lookupResolvers.clear()
        lookupResolvers += mapOf("closed" to Resolver("Closed", "https://127.0.0.1:$closed/"), "json" to Resolver("Json", "$url/resolve", true), "udp" to udp)
        val ranked = run(Tool.DNS_BENCHMARK, "example.test").split("\n\n")
        assertEquals(listOf("3/3", "3/3", "Closed · 0/3"), ranked.map { it.lines()[0].removePrefix("Json · ").removePrefix("Udp · ") })
        // Blank means example.com, outside the zone.
        assertTrue(run(Tool.DNS_BENCHMARK, " ").split("\n\n").all { it.contains("0/3") })
    }

    @Test fun whoisViaRdapAndWhoisFallback() {
        val domain = run(Tool.WHOIS, "EXAMPLE.test")
        for (part in listOf("Name servers\nns1.example.test\nns2.example.test", "Events\nregistration · 2020-01-01T00:00:00Z",
                "Entities\nregistrant · Example Org", "Provider\nRDAP · 127.0.0.1")) assertTrue(domain, domain.contains(part))
        assertTrue(run(Tool.WHOIS, "192.0.2.77").contains("Range\n192.0.2.0 – 192.0.2.255\n\nCountry\nZZ"))
        val fallback = run(Tool.WHOIS, "as64505", diagnostics(rdap = "https://127.0.0.1:$closed/"))
        assertTrue(fallback, fallback.startsWith("WHOIS · 127.0.0.1:${stand.whoisPort}\n\n") && fallback.contains("name: EXAMPLE-AS"))
        assertEquals("No registry record found", fails(Tool.WHOIS, "missing.test", diagnostics(whois = closed)))
    }

    @Test fun subnetCalculator() {
        val values = { input: String -> run(Tool.SUBNET, input).split("\n\n").map { it.substringAfter('\n') } }
        assertEquals(listOf("192.168.1.0/24", "255.255.255.0", "0.0.0.255", "C", "Reserved or private", "192.168.1.255", "192.168.1.1",
            "192.168.1.254", "256", "254"), values(" 192.168.1.10/24 "))
        assertEquals(listOf("8.8.4.4/30", "255.255.255.252", "0.0.0.3", "A", "Public", "8.8.4.7", "8.8.4.5", "8.8.4.6", "4", "2"),
            values("8.8.4.4/255.255.255.252"))
        assertEquals(listOf("2001:db8::/64", "Reserved or private", "2001:db8::", "2001:db8::ffff:ffff:ffff:ffff"), values("2001:db8::1%wlan0/64").take(4))
        for (bad in listOf("1.2.3.4/33", "1.2.3.4/255.0.255.0", "2001:db8::g/64", "fe80::1%/64")) assertEquals(bad, "Invalid subnet or mask", fails(Tool.SUBNET, bad))
    }

    @Test fun publicIpWithGeolocation() {
        assertEquals("Address\n127.0.0.1\n\nProvider\nipify\n\nASN\nAS64500\n\nOrganization\nExample Org\n\nISP\nExample ISP\n\n" +
            "Region\nZZ / Loopback / Localhost\n\nLocation source\n127.0.0.1", run(Tool.PUBLIC_IP, ""))
        assertEquals("Address\n127.0.0.1\n\nProvider\nipify", run(Tool.PUBLIC_IP, "", diagnostics(geo = null)))
        assertEquals("Invalid response", fails(Tool.PUBLIC_IP, "", diagnostics(ip = "$url/geo/1")))
    }

    @Test fun ipv6ReportProbesStayLocal() = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { listener ->
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        // TCP probes go to 127.0.0.1: IPv4 to a listener, IPv6 to a closed port.
        Shadow.extract<ShadowNetwork>(network).setSocketFactory(object : SocketFactory() {
            override fun createSocket() = object : Socket() {
                override fun connect(to: SocketAddress, timeout: Int) =
                    super.connect(InetSocketAddress(listener.inetAddress, if ((to as InetSocketAddress).address is Inet4Address) listener.localPort else closed), timeout)
            }
            override fun createSocket(h: String, p: Int) = createSocket()
            override fun createSocket(h: String, p: Int, l: InetAddress, lp: Int) = createSocket()
            override fun createSocket(h: InetAddress, p: Int) = createSocket()
            override fun createSocket(h: InetAddress, p: Int, l: InetAddress, lp: Int) = createSocket()
        })
        assertEquals("No active network", fails(Tool.IPV6, ""))
        Shadow.extract<ShadowConnectivityManager>(manager).setLinkProperties(network, LinkProperties().apply {
            listOf("192.0.2.10/24", "2001:db8::10/64", "fe80::1/64").forEach { addLinkAddress(LinkAddress(it)) }
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0")))
        })
        val report = run(Tool.IPV6, "")
        assertTrue(report, report.startsWith("IPv4 addresses\n192.0.2.10\n\nGlobal IPv6 addresses\n2001:db8::10\n\nDefault routes\nIPv4 · Yes\nIPv6 · No\n\n" +
            "TCP 1.1.1.1:443\nReachable\n\nTCP [2606:4700:4700::1111]:443\nFailed: "))
    }

    @Test fun httpInspector() = MockWebServer().use { server ->
        val start = server.url("/start").toString()
        listOf(302, 200, 302).forEach { server.enqueue(MockResponse().setResponseCode(it).setHeader("Location", "/next").setBody(if (it == 200) "hello" else "")) }
        val followed = run(Tool.HTTP, start)
        assertTrue(followed, Regex("^Response\n200 OK\n.*\nTCP   [0-9.]+ ms\nTLS   —\nTTFB   [0-9.]+ ms\n\nReceived\n5 B\n\nRedirects\n302  $start\n200  http.*\nPreview\nhello$", RegexOption.DOT_MATCHES_ALL).matches(followed))
        val stopped = run(Tool.HTTP, start) { copy(method = "HEAD", follow = false) }
        assertTrue(stopped, stopped.startsWith("Response\n302 ") && stopped.contains("Redirects\n302  $start\n") && !stopped.contains("Preview"))
        for ((input, method) in listOf("http://user:secret@127.0.0.1/" to "GET", "http://127.0.0.1/" to "PUT")) {
            assertEquals("Invalid URL", fails(Tool.HTTP, input) { copy(method = method) })
        }
    }

    @Test fun tlsInspector() {
        val target = url.removePrefix("https://")
        val verified = run(Tool.TLS, target)
        assertTrue(verified, verified.startsWith("Verified chain\n\nProtocol\nTLS") && verified.contains("\nCertificate 1\n") && verified.contains("SAN\n127.0.0.1\n"))
        // Without the stand-in's trust the handshake fails and shows the chain.
        val failed = fails(Tool.TLS, target, diagnostics(trusted = false))
        assertTrue(failed, failed.contains("\n\nCertificate 1\n") && failed.contains("SHA-256\n"))
        for (bad in listOf("127.0.0.1/path", "user@127.0.0.1")) assertEquals("Invalid host", fails(Tool.TLS, bad))
    }
}
