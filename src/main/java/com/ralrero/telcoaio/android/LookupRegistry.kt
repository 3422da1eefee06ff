/*
 * Turns a lookup query into registry or geolocation text for display. `registryLookup` first runs
 * `classifyRdap` to get an object type and value, then asks an RDAP endpoint and formats the JSON
 * through `rdapText`. If that fails for any reason other than cancellation, it sends a plain WHOIS
 * query over a TCP socket. `publicIpGeo` separately queries a geolocation endpoint for one
 * address. Both use `lookupFetch` on the given client and signal bad input or replies with
 * `InputError` carrying a string resource.
 */
package com.ralrero.telcoaio.android

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks run in order: IP literal, then digits with an optional case-insensitive AS prefix, then
 * domain. For example, "as13335" gives ("autnum", "13335"), while "4294967296" is rejected for
 * exceeding the 32-bit range.
 */
internal fun classifyRdap(input: String): Pair<String, String> {
    Addressing.literal(input)?.let { return "ip" to Addressing.display(it) }
    Regex("(?i)(?:AS)?([0-9]+)").matchEntire(input)?.let {
        val n = it.groupValues[1].toLongOrNull()
        if (n != null && n in 0L..4294967295L) return "autnum" to "$n"
        throw InputError(R.string.lookup_invalid_registry)
    }
    val name = dnsName(input)
    if (!name.contains('.') || name.contains('_') || name.all { it.isDigit() || it == '.' }) {
        throw InputError(R.string.lookup_invalid_registry)
    }
    return "domain" to name
}

/**
 * A null array gives an empty list, and entries that are not objects are dropped.
 */
private fun objects(array: JSONArray?): List<JSONObject> =
    array?.let { values -> (0 until values.length()).mapNotNull(values::optJSONObject) }.orEmpty()

/**
 * A null array gives an empty list, and blank entries are dropped.
 */
private fun strings(array: JSONArray?): List<String> =
    array?.let { values -> (0 until values.length()).map(values::optString) }
        .orEmpty()
        .filter(String::isNotBlank)

internal fun rdapText(context: Context, data: JSONObject, source: String): String {
    val type = data.optString("objectClassName")
    // Any other object class, including a missing one, means the reply is not one of the three
    // queried kinds.
    if (type !in setOf("domain", "ip network", "autnum")) {
        throw InputError(R.string.invalid_response)
    }
    val blocks = mutableListOf<String>()
    fun field(id: Int, value: String) {
        // Blank values add no block, so absent fields never show an empty heading.
        if (value.isNotBlank()) blocks += "${context.getString(id)}\n$value"
    }
    field(R.string.lookup_name, data.optString("ldhName").ifEmpty { data.optString("name") })
    field(R.string.lookup_handle, data.optString("handle"))
    field(R.string.lookup_status, strings(data.optJSONArray("status")).joinToString(", "))
    val start = data.optString("startAddress").ifEmpty { data.optString("startAutnum") }
    val end = data.optString("endAddress").ifEmpty { data.optString("endAutnum") }
    // The range appears only when both ends exist. This covers either address or AS number bounds.
    if (start.isNotEmpty() && end.isNotEmpty()) field(R.string.lookup_range, "$start – $end")
    field(R.string.lookup_country, data.optString("country"))
    field(
        R.string.lookup_nameservers,
        objects(data.optJSONArray("nameservers"))
            .map { it.optString("ldhName") }
            .filter(String::isNotBlank)
            .joinToString("\n"),
    )
    val events = objects(data.optJSONArray("events")).mapNotNull { event ->
        val action = event.optString("eventAction")
        val date = event.optString("eventDate")
        if (date.isBlank()) null else "$action · $date"
    }
    field(R.string.lookup_events, events.joinToString("\n"))
    val entities = objects(data.optJSONArray("entities")).mapNotNull { entity ->
        val card = entity.optJSONArray("vcardArray")?.optJSONArray(1)
        val name = card?.let { values ->
            (0 until values.length()).mapNotNull(values::optJSONArray)
                .firstOrNull { it.optString(0) == "fn" }
                ?.optString(3)
        }.orEmpty().ifBlank { entity.optString("handle") }
        val roles = strings(entity.optJSONArray("roles")).joinToString(", ")
        // Roles "registrant, technical" with name "Example" give "registrant, technical ·
        // Example". An entity with neither a name nor a handle is skipped.
        if (name.isBlank()) null else listOf(roles, name).filter(String::isNotBlank).joinToString(" · ")
    }
    field(R.string.lookup_entities, entities.joinToString("\n"))
    field(R.string.provider, "RDAP · $source")
    return blocks.joinToString("\n\n")
}

internal suspend fun registryLookup(
    context: Context,
    client: OkHttpClient,
    input: String,
    endpoint: String,
    whoisServer: Pair<String, Int>,
): String {
    val (type, value) = classifyRdap(input)
    // For example, an endpoint ending in /rdap with a domain gives .../rdap/domain/example.com.
    val url = endpoint.toHttpUrl().newBuilder().addPathSegment(type).addPathSegment(value).build()
    val request = Request.Builder().url(url).header("Accept", "application/rdap+json").build()
    try {
        return client.lookupFetch(request) { response ->
            if (response.code == 404) throw InputError(R.string.lookup_no_registry)
            if (!response.isSuccessful) {
                throw IOException(context.getString(R.string.http_status, response.code))
            }
            // At most 1 MiB of the body is read. The source is the host of the final request,
            // which is the one that answered after any redirects.
            rdapText(context, JSONObject(response.peekBody(1048576).string()), response.request.url.host)
        }
    } catch (error: CancellationException) {
        // Cancellation must propagate, not trigger the WHOIS fallback.
        throw error
    } catch (error: Exception) {
        // Fall back to plain WHOIS; if that fails too, the RDAP error is reported.
        try {
            return socketIo(
                { Socket() },
                { socket ->
                    socket.connect(InetSocketAddress(whoisServer.first, whoisServer.second), 3000)
                    socket.soTimeout = 3500
                    // An autnum was stored as bare digits, so the AS prefix is restored for WHOIS.
                    val query = if (type == "autnum") "AS$value" else value
                    socket.getOutputStream().write("$query\r\n".toByteArray(Charsets.US_ASCII))
                    val bytes = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    val inputStream = socket.getInputStream()
                    // Reads until end of stream or 32768 bytes, whichever comes first. Each read
                    // is limited to the remaining room, so the cap is never overshot.
                    while (bytes.size() < 32768) {
                        val read = inputStream.read(chunk, 0, minOf(chunk.size, 32768 - bytes.size()))
                        if (read < 0) break
                        bytes.write(chunk, 0, read)
                    }
                    val text = bytes.toString(Charsets.UTF_8.name()).trim()
                    // An empty WHOIS reply counts as failure and reports the RDAP error.
                    if (text.isEmpty()) throw error
                    "WHOIS · ${whoisServer.first}:${whoisServer.second}\n\n$text"
                },
            )
        } catch (fallback: CancellationException) {
            throw fallback
        } catch (_: Exception) {
            // Any fallback failure surfaces the original RDAP error rather than the socket one.
            throw error
        }
    }
}

internal suspend fun publicIpGeo(
    context: Context,
    client: OkHttpClient,
    endpoint: String,
    address: String,
): String {
    val url = endpoint.toHttpUrl().newBuilder().addPathSegment(address).build()
    return client.lookupFetch(Request.Builder().url(url).build()) { response ->
        if (!response.isSuccessful) {
            throw IOException(context.getString(R.string.http_status, response.code))
        }
        val data = JSONObject(response.peekBody(65536).string())
        val returned = data.optString("ip").let(Addressing::literal)
        // A missing success flag counts as success. The returned IP must parse and equal the
        // queried address's parsed form, so differently written forms of one address still match.
        if (!data.optBoolean("success", true) ||
            returned == null ||
            !returned.contentEquals(Addressing.literal(address))
        ) {
            throw InputError(R.string.invalid_response)
        }
        val connection = data.optJSONObject("connection")
        // A missing connection or ASN yields -1, which the positive check below excludes.
        val asn = connection?.optLong("asn", -1) ?: -1
        val region = listOf("country", "region", "city")
            .map(data::optString)
            .filter(String::isNotBlank)
            .joinToString(" / ")
        buildList {
            if (asn > 0) add("ASN\nAS$asn")
            connection?.optString("org")?.takeIf(String::isNotBlank)?.let {
                add("${context.getString(R.string.lookup_org)}\n$it")
            }
            connection?.optString("isp")?.takeIf(String::isNotBlank)?.let {
                add("ISP\n$it")
            }
            if (region.isNotBlank()) add("${context.getString(R.string.lookup_region)}\n$region")
            // The source line is added only after at least one other line, so a reply with no
            // usable fields gives an empty string.
            if (isNotEmpty()) add("${context.getString(R.string.lookup_geo_source)}\n${url.host}")
        }.joinToString("\n\n")
    }
}
