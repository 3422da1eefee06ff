/*
 * Stand-ins on 127.0.0.1 for the services the lookup tools call: a DNS resolver (dns.google's JSON API,
 * DoH wire-format POST, plain DNS over UDP with TC set past 512 bytes, and TCP) answering from
 * data/zone.txt; an address echo (ipify) giving the caller's address; geolocation (ipwho.is) from
 * data/geo.txt; RDAP (rdap.org) and WHOIS (whois.iana.org) from data/registry.txt. The web ones share
 * one HTTPS server whose certificate `trust` holds.
 */
package com.ralrero.telcoaio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Master
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

class LookupStandIns : Closeable {
    private val data = "stubs/servers/data/"
    private val records = Master(data + "zone.txt").use { master -> generateSequence { master.nextRecord() }.toList() }
    private val registry = File(data + "registry.txt").readText().trim().split("\n\n")
        .map { block -> block.lines().map { it.substringBefore(": ") to it.substringAfter(": ") } }
    private val geo = File(data + "geo.txt").readLines().associate { it.substringBefore(' ') to it.substringAfter(' ').split('|') }
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    val trust: HandshakeCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val tcp = ServerSocket(0, 50, loopback)
    private val udp = DatagramSocket(tcp.localPort, loopback)
    private val whois = ServerSocket(0, 50, loopback)
    private val web = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
    val dnsPort get() = tcp.localPort
    val whoisPort get() = whois.localPort
    val url get() = "https://127.0.0.1:${web.address.port}"

    init {
        web.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        web.createContext("/resolve") { exchange ->
            val query = exchange.requestURI.query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val reply = answer(Message.newQuery(Record.newRecord(Name.fromString(query["name"], Name.root), Type.value(query["type"]), DClass.IN)))
            val answers = reply.getSection(Section.ANSWER).map {
                JSONObject().put("name", it.name.toString()).put("type", it.type).put("TTL", it.ttl).put("data", it.rdataToString())
            }
            send(exchange, "application/dns-json", JSONObject().put("Status", reply.rcode).put("TC", false).put("Answer", JSONArray(answers)).toString())
        }
        web.createContext("/dns-query") { send(it, "application/dns-message", answer(Message(it.requestBody.readBytes())).toWire()) }
        web.createContext("/ip") { send(it, "text/plain", it.remoteAddress.address.hostAddress) }
        web.createContext("/geo/") { exchange ->
            val ip = exchange.requestURI.path.substringAfterLast('/')
            val row = geo[ip]
            val body = JSONObject().put("ip", ip).put("success", row != null)
            if (row != null) body.put("country", row[0]).put("region", row[1]).put("city", row[2])
                .put("connection", JSONObject().put("asn", row[3].toLong()).put("org", row[4]).put("isp", row[5]))
            send(exchange, "application/json", body.toString())
        }
        web.createContext("/rdap/") { exchange ->
            val (type, value) = exchange.requestURI.path.split('/').takeLast(2)
            val block = find(type, value)
            if (block == null) send(exchange, "application/rdap+json", "{}", 404)
            else send(exchange, "application/rdap+json", rdap(block).toString())
        }
        web.start()
        serve(tcp) { socket ->
            val input = DataInputStream(socket.getInputStream())
            val query = ByteArray(input.readUnsignedShort()).also(input::readFully)
            val reply = answer(Message(query)).toWire()
            DataOutputStream(socket.getOutputStream()).apply { writeShort(reply.size); write(reply); flush() }
        }
        serve(whois) { socket ->
            val query = socket.getInputStream().bufferedReader().readLine().trim()
            val type = when {
                query.startsWith("AS") -> "autnum"
                query.contains(':') || query.all { it.isDigit() || it == '.' } -> "ip"
                else -> "domain"
            }
            val block = find(type, query.removePrefix("AS"))
            val text = block?.joinToString("\n") { "${it.first}: ${it.second}" } ?: "% No match for $query"
            socket.getOutputStream().write("$text\n".toByteArray())
        }
        thread(isDaemon = true) {
            val buffer = ByteArray(65535)
            while (!udp.isClosed) runCatching {
                val packet = DatagramPacket(buffer, buffer.size).also(udp::receive)
                val reply = answer(Message(packet.data.copyOf(packet.length))).toWire(512)
                udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    // The zone data decides: outside every SOA gives SERVFAIL, a name with nothing at or below it NXDOMAIN.
    private fun answer(query: Message): Message {
        val question = query.question
        val reply = Message(query.header.id)
        listOf(Flags.QR, Flags.RD, Flags.RA).forEach { reply.header.setFlag(it.toInt()) }
        reply.addRecord(question, Section.QUESTION)
        reply.header.rcode = when {
            records.none { it.type == Type.SOA && question.name.subdomain(it.name) } -> Rcode.SERVFAIL
            records.none { it.name.subdomain(question.name) } -> Rcode.NXDOMAIN
            else -> Rcode.NOERROR
        }
        records.filter { it.name == question.name && it.type == question.type }.forEach { reply.addRecord(it, Section.ANSWER) }
        return reply
    }

    private fun find(type: String, value: String) = registry.firstOrNull { block ->
        val field = { key: String -> block.firstOrNull { it.first == key }?.second.orEmpty() }
        val number = { ip: String -> BigInteger(1, InetAddress.getByName(ip).address) }
        when (type) {
            "domain" -> field("ldhName").equals(value, ignoreCase = true)
            "ip" -> field("startAddress").isNotEmpty() && number(value) in number(field("startAddress"))..number(field("endAddress"))
            else -> field("startAutnum").isNotEmpty() && value.toLongOrNull() in field("startAutnum").toLong()..field("endAutnum").toLong()
        }
    }

    private fun rdap(block: List<Pair<String, String>>) = JSONObject().apply {
        block.forEach { (key, value) ->
            when (key) {
                "status" -> append(key, value)
                "nameserver" -> append("nameservers", JSONObject().put("ldhName", value))
                "registration" -> append("events", JSONObject().put("eventAction", key).put("eventDate", value))
                "registrant" -> append("entities", JSONObject().put("roles", JSONArray().put(key))
                    .put("vcardArray", JSONArray().put("vcard").put(JSONArray().put(JSONArray().put("fn").put(JSONObject()).put("text").put(value)))))
                else -> put(key, value)
            }
        }
    }

    private fun send(exchange: HttpExchange, type: String, body: Any, code: Int = 200) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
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
