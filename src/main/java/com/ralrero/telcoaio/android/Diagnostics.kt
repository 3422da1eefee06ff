/*
 * Runs one network diagnostic per Query and returns a plain-text report of label/value blocks
 * separated by blank lines. run trims the input and dispatches on the tool: local subnet
 * arithmetic through Addressing, DNS queries and benchmarks through a shared ResolverLookup,
 * registry, IPv6 and HTTP helpers, a public-IP fetch with optional geolocation, or a direct TLS
 * handshake. Bad input is reported by throwing InputError with a string resource, while network
 * failures propagate as exceptions. Every value is labelled through field, so labels come from
 * resources and values follow on the next line.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * geoEndpoint defaults to a URL only while ipEndpoint keeps its default, so supplying a different
 * ipEndpoint disables geolocation unless geoEndpoint is also passed.
 */
class Diagnostics(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS).connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build(),
    private val dnsEndpoint: String = "https://dns.google/resolve",
    private val ipEndpoint: String = "https://api64.ipify.org",
    private val sslFactory: SSLSocketFactory? = null,
    private val rdapEndpoint: String = "https://rdap.org/",
    private val whoisServer: Pair<String, Int> = "whois.iana.org" to 43,
    private val geoEndpoint: String? = if (ipEndpoint == "https://api64.ipify.org") "https://ipwho.is/" else null,
) {
    /**
     * Built once per instance, sharing the same client and DNS endpoint for every DNS, reverse and
     * benchmark query.
     */
    private val resolverLookup = ResolverLookup(context, client, dnsEndpoint)

    suspend fun run(query: Query): String {
        val input = query.input.trim()
        return when (query.tool) {
            // listOfNotNull drops the optional fields (mask, wildcard, class, broadcast) when
            // Addressing leaves them null, and a null subnet result becomes invalid_subnet.
            Tool.SUBNET -> Addressing.subnet(input)?.let { listOfNotNull(
                field(R.string.network, "${it.network}/${it.prefix}"),
                it.netmask?.let { value -> field(R.string.mask, value) },
                it.wildcard?.let { value -> field(R.string.lookup_wildcard, value) },
                it.ipClass?.let { value -> field(R.string.lookup_ip_class, value) },
                field(R.string.lookup_address_type, context.getString(if (it.reserved) R.string.lookup_reserved else R.string.lookup_public)),
                it.broadcast?.let { value -> field(R.string.broadcast, value) },
                field(R.string.first_host, it.first),
                field(R.string.last_host, it.last),
                field(R.string.total, it.total),
                field(R.string.usable, it.usable),
            ).joinToString("\n\n") } ?: throw InputError(R.string.invalid_subnet)
            // For PTR the input is first tried as an IP literal and turned into its reverse name,
            // falling back to ordinary name handling when that returns null.
            Tool.DNS -> resolverLookup.run(query, if (query.type == "PTR") Addressing.reverse(input) ?: dnsName(input) else dnsName(input), query.type)
            Tool.REVERSE -> resolverLookup.run(query, Addressing.reverse(input) ?: throw InputError(R.string.invalid_ip), "PTR")
            // A blank input benchmarks example.com.
            Tool.DNS_BENCHMARK -> resolverLookup.benchmark(dnsName(input.ifBlank { "example.com" }))
            Tool.WHOIS -> registryLookup(context, client, input, rdapEndpoint, whoisServer)
            Tool.IPV6 -> context.ipv6Report()
            Tool.PUBLIC_IP -> {
                val address = client.lookupFetch(Request.Builder().url(ipEndpoint).build()) { response ->
                    if (!response.isSuccessful) throw IOException(context.getString(R.string.http_status, response.code))
                    // Only the first 256 bytes are peeked, and the trimmed text must parse as an
                    // IP literal or the response is rejected.
                    response.peekBody(256).string().trim().takeIf { Addressing.literal(it) != null }
                        ?: throw InputError(R.string.invalid_response)
                }
                val provider = field(R.string.provider, "ipify")
                // Without a geolocation endpoint only the address and provider are reported.
                if (geoEndpoint == null) return "${field(R.string.address, address)}\n\n$provider"
                val location = geoEndpoint.let {
                    try {
                        // Geolocation is capped at four seconds, and a timeout gives null.
                        // Cancellation is rethrown so the caller's cancellation still stops the
                        // coroutine, any other failure gives null, and null or blank text becomes
                        // the unavailable message.
                        withTimeoutOrNull(4_000) {
                            publicIpGeo(context, client, it, address)
                        }
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (_: Exception) {
                        null
                    }
                }.orEmpty().ifBlank { context.getString(R.string.lookup_geo_unavailable) }
                "${field(R.string.address, address)}\n\n$provider\n\n$location"
            }
            Tool.HTTP -> httpReport(context, client, query)
            Tool.TLS -> tls(input)
            else -> error("Interactive tool")
        }
    }

    /**
     * A bare IPv6 literal such as 2001:db8::1 (three colons) is bracketed, while example.com:8443
     * has one colon and keeps its port; without a port HttpUrl supplies 443.
     */
    private suspend fun tls(input: String): String {
        // Bare IPv6 literals need brackets to parse as a URL host.
        val host = if (input.count { it == ':' } > 1 && !input.startsWith("[")) "[$input]" else input
        val url = "https://$host".toHttpUrlOrNull() ?: throw InputError(R.string.invalid_host)
        // Input that HttpUrl would accept as a path, query, fragment or user info is rejected, so
        // only host or host:port reaches the socket.
        if (input.isBlank() || input.any { it.isWhitespace() || it in "/?#@\\" }) throw InputError(R.string.invalid_host)
        return socketIo({ Socket() }) { socket ->
            // Chain seen by the diagnostic factory, reported when the handshake fails.
            var diagnosticChain = emptyList<X509Certificate>()
            // An injected factory never fills diagnosticChain, so its handshake failures are
            // rethrown unchanged.
            val factory = sslFactory ?: diagnosticTlsFactory { diagnosticChain = it.toList() }
            // Connects the plain socket with a 6 s connect and 8 s read timeout, then layers TLS
            // with autoClose true so closing the SSL socket closes the plain one too.
            socket.connect(InetSocketAddress(url.host, url.port), 6_000); socket.soTimeout = 8_000
            (factory.createSocket(socket, url.host, url.port, true) as SSLSocket).use {
                val parameters = it.sslParameters
                // HTTPS endpoint identification makes the handshake check the host name against
                // the certificate; the parameters are set back so the change applies to the
                // socket.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                it.sslParameters = parameters
                try {
                    it.startHandshake()
                } catch (exception: SSLException) {
                    // The certificate chain is appended to the message and the original exception
                    // is kept as the cause.
                    if (diagnosticChain.isNotEmpty()) throw SSLHandshakeException((exception.localizedMessage ?: "") + "\n\n" + certificateText(diagnosticChain)).apply { initCause(exception) }
                    throw exception
                }
                listOf(context.getString(R.string.lookup_verified), field(R.string.protocol, it.session.protocol), field(R.string.cipher, it.session.cipherSuite), certificateText(it.session.peerCertificates.filterIsInstance<X509Certificate>())).joinToString("\n\n")
            }
        }
    }

    /**
     * Renders each certificate as its own block. The fingerprint is SHA-256 over the DER encoding,
     * with each byte as two lowercase hex digits joined by colons, so byte -1 becomes ff and 10
     * becomes 0a.
     */
    private fun certificateText(chain: List<X509Certificate>) = chain.mapIndexed { index, certificate ->
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString(":") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
        // Subject alternative names of type 2 (DNS) and 7 (IP address).
        val names = certificate.subjectAlternativeNames.orEmpty().mapNotNull { entry ->
            if (entry.getOrNull(0) in listOf(2, 7)) entry.getOrNull(1)?.toString() else null
        }.joinToString(", ").ifBlank { context.getString(R.string.lookup_none) }
        // Certificates are numbered from 1. The serial is shown in hex, and remaining days come
        // from toDays, which truncates toward zero and goes negative once notAfter has passed.
        listOf(context.getString(R.string.certificate, index + 1),
            field(R.string.subject, certificate.subjectX500Principal.name),
            field(R.string.issuer, certificate.issuerX500Principal.name),
            field(R.string.lookup_serial, certificate.serialNumber.toString(16)),
            field(R.string.not_before, DateTimeFormatter.ISO_INSTANT.format(certificate.notBefore.toInstant())),
            field(R.string.not_after, DateTimeFormatter.ISO_INSTANT.format(certificate.notAfter.toInstant())),
            field(R.string.lookup_remaining_days, Duration.between(Instant.now(), certificate.notAfter.toInstant()).toDays()),
            "SAN\n$names", "SHA-256\n$fingerprint").joinToString("\n")
    }.joinToString("\n\n")

    private fun field(label: Int, value: Any) = "${context.getString(label)}\n$value"

    companion object {
        /**
         * Maps numeric DNS record type codes to their mnemonics; linkedMapOf keeps the listed
         * order for iteration.
         */
        val recordTypes = linkedMapOf(1 to "A", 28 to "AAAA", 15 to "MX", 16 to "TXT", 2 to "NS", 5 to "CNAME", 6 to "SOA", 12 to "PTR", 33 to "SRV", 257 to "CAA")
    }
}
