package com.ralrero.telcoaio.android

import java.net.IDN
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

val lookupResolvers: LinkedHashMap<String, Resolver> =
    linkedMapOf(
        "default" to Resolver("Google", "https://dns.google/resolve", true),
        "cloudflare" to Resolver("Cloudflare", "https://cloudflare-dns.com/dns-query", true),
        "quad9" to Resolver("Quad9", "https://dns.quad9.net/dns-query"),
        "alidns" to Resolver("AliDNS", "223.5.5.5"),
        "114dns" to Resolver("114DNS", "114.114.114.114"),
    )

fun dnsName(input: String): String {
    val ascii = try {
        // One trailing root dot is dropped first, so "example.com." and "example.com" give the
        // same result; toASCII rejects malformed labels by throwing.
        IDN.toASCII(input.removeSuffix("."))
    } catch (_: IllegalArgumentException) {
        throw InputError(R.string.invalid_domain)
    }
    // Empty input fails here because its length is 0.
    if (ascii.length !in 1..253) throw InputError(R.string.invalid_domain)
    // Each label is 1 to 63 characters and may not start or end with a hyphen. For example,
    // "a-.com" and "a..b" are both rejected.
    val label = Regex("[A-Za-z0-9_](?:[A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?")
    if (!ascii.split('.').all(label::matches)) throw InputError(R.string.invalid_domain)
    return ascii
}

fun customResolver(raw: String): Resolver {
    val value = raw.trim()
    // Any URL with credentials, a fragment or a non-HTTPS scheme falls through to the next checks.
    value.toHttpUrlOrNull()?.let { url ->
        if (url.isHttps && url.username.isEmpty() && url.password.isEmpty() &&
            url.fragment == null
        ) {
            return Resolver(url.host, url.toString())
        }
    }
    Addressing.literal(value)?.let { address ->
        return Resolver(value, Addressing.display(address))
    }
    // Plain resolver given as udp://host[:port] with an IP literal host.
    val target = runCatching { URI(value) }.getOrNull()
    if (target?.scheme == "udp" && target.userInfo == null && target.rawPath.isNullOrEmpty() &&
        target.query == null && target.fragment == null
    ) {
        val host = target.host?.removeSurrounding("[", "]")
        val address = host?.let(Addressing::literal)
        val port = if (target.port == -1) 53 else target.port
        if (address != null && port in 1..65535) {
            return Resolver(value, Addressing.display(address), udpPort = port)
        }
    }
    // Reached only when none of the three forms matched.
    throw InputError(R.string.lookup_invalid_resolver)
}
