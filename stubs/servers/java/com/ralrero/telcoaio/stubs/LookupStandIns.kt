/*
 * Stand-ins on 127.0.0.1 for the lookup services: DNS (dns.google JSON, DoH POST, UDP with TC past 512
 * bytes, TCP) from data/zone.txt, address echo (ipify), geolocation (ipwho.is) from data/geo.txt, RDAP
 * (rdap.org) and WHOIS (whois.iana.org) from data/registry.txt. Web ones share an HTTPS server `trust` trusts.
 */
package com.ralrero.telcoaio.stubs

import com.sun.net.httpserver.*
import java.io.*
import java.math.BigInteger
import java.net.*
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.xbill.DNS.*

class LookupStandIns : Closeable {
    private val dataDir = "stubs/servers/data/"
    private val records = Master(dataDir + "zone.txt").use { master -> generateSequence { master.nextRecord() }.toList() }
    private val registry = File(dataDir + "registry.txt").readLines().map(::JSONObject)
    private val geo = File(dataDir + "geo.txt").readLines().map(::JSONObject).associateBy { it.getString("ip") }
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val tcp = ServerSocket(0, 50, loopback)
    private val udp = DatagramSocket(tcp.localPort, loopback)
    private val whois = ServerSocket(0, 50, loopback)
    private val web = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
    val dnsPort = tcp.localPort
    val whoisPort = whois.localPort
    val url = "https://127.0.0.1:${web.address.port}"

    init {
        web.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        web.createContext("/resolve") { exchange ->
            val query = exchange.requestURI.query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val reply = answer(Message.newQuery(Record.newRecord(Name.fromString(query["name"], Name.root), Type.value(query["type"]), DClass.IN)))
            val answers = reply.getSection(Section.ANSWER).map {
                JSONObject().put("name", it.name).put("type", it.type).put("TTL", it.ttl).put("data", it.rdataToString())
            }
            // The JSON carries only Status, TC and Answer, with TC always false, while dns.google
            // also returns the Question and the RD, RA, AD and CD flags.
            send(exchange, JSONObject().put("Status", reply.rcode).put("TC", false).put("Answer", JSONArray(answers)), "application/dns-json")
        }
        web.createContext("/dns-query") { send(it, answer(Message(it.requestBody.readBytes())).toWire(), "application/dns-message") }
        web.createContext("/ip") { send(it, it.remoteAddress.address.hostAddress) }
        web.createContext("/geo/") { exchange ->
            val ip = exchange.requestURI.path.substringAfterLast('/')
            send(exchange, geo[ip] ?: JSONObject().put("ip", ip).put("success", false))
        }
        web.createContext("/rdap/") { exchange ->
            val (type, value) = exchange.requestURI.path.split('/').takeLast(2)
            val found = find(type, value)
            // Entries are served straight from registry.txt, while rdap.org answers with a
            // redirect to the registry's own RDAP server.
            send(exchange, found ?: "{}", "application/rdap+json", if (found == null) 404 else 200)
        }
        web.start()
        serve(tcp) { socket ->
            val input = DataInputStream(socket.getInputStream())
            val reply = answer(Message(ByteArray(input.readUnsignedShort()).also(input::readFully))).toWire()
            DataOutputStream(socket.getOutputStream()).apply { writeShort(reply.size); write(reply) }
        }
        serve(whois) { socket ->
            val query = socket.getInputStream().bufferedReader().readLine().trim()
            val type = if (query.startsWith("AS")) "autnum" else if (query.all { it.isDigit() || it == '.' || it == ':' }) "ip" else "domain"
            val text = find(type, query.removePrefix("AS"))?.let { found -> found.keys().asSequence().joinToString("\n") { "$it: ${found[it]}" } }
            socket.getOutputStream().write("${text ?: "% No match for $query"}\n".toByteArray())
        }
        thread(isDaemon = true) {
            while (!udp.isClosed) runCatching {
                val packet = DatagramPacket(ByteArray(65535), 65535).also(udp::receive)
                // Replies are cut to 512 bytes whatever EDNS buffer size the query advertises,
                // while public resolvers honour larger EDNS sizes over UDP.
                val reply = answer(Message(packet.data.copyOf(packet.length))).toWire(512)
                udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    // No SOA above the name: SERVFAIL; nothing at or below it: NXDOMAIN.
    private fun answer(query: Message) = Message(query.header.id).apply {
        val question = query.question
        listOf(Flags.QR, Flags.RD, Flags.RA).forEach { header.setFlag(it.toInt()) }
        addRecord(question, Section.QUESTION)
        header.rcode = when {
            records.none { it.type == Type.SOA && question.name.subdomain(it.name) } -> Rcode.SERVFAIL
            records.none { it.name.subdomain(question.name) } -> Rcode.NXDOMAIN
            else -> Rcode.NOERROR
        }
        // Only records whose name and type both equal the question's are answered, so a CNAME at
        // the name is neither returned nor followed, unlike a recursive resolver.
        records.filter { it.name == question.name && it.type == question.type }.forEach { addRecord(it, Section.ANSWER) }
    }

    private fun find(type: String, value: String) = registry.firstOrNull { entry ->
        val asNumber = { text: String -> BigInteger(1, InetAddress.getByName(text).address) }
        when (type) {
            "domain" -> entry.optString("ldhName").equals(value, ignoreCase = true)
            "ip" -> entry.has("startAddress") && asNumber(value) in asNumber(entry.optString("startAddress"))..asNumber(entry.optString("endAddress"))
            else -> entry.has("startAutnum") && value.toLongOrNull() in entry.optLong("startAutnum")..entry.optLong("endAutnum")
        }
    }

    private fun send(exchange: HttpExchange, body: Any, type: String = "text/plain", code: Int = 200) {
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) runCatching { server.accept().use(handle) }
    }

    override fun close() {
        web.stop(0)
        listOf(tcp, udp, whois).forEach(Closeable::close)
    }
}
