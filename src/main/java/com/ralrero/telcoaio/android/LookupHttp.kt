/*
 * Builds a readable report for one HTTP request: it checks and normalizes the user's URL, sends it
 * through a per-call copy of the shared client with a timing listener and the chosen redirect
 * policy, then reads the body up to a size cap. Each report section is a localized label followed
 * by its value, and the sections are joined with blank lines.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

fun millis(ns: Long): String = String.format(Locale.getDefault(), "%.1f ms", ns / 1_000_000.0)

suspend fun httpReport(context: Context, client: OkHttpClient, query: Query): String {
    fun field(id: Int, value: Any): String = context.getString(id) + "\n" + value

    val raw = query.input.trim()
    val url = (if ("://" in raw) raw else "https://$raw").toHttpUrlOrNull()
        ?: throw InputError(R.string.invalid_url)
    // URLs that carry credentials are rejected with the same error, as are methods other than GET,
    // HEAD or POST.
    if (url.username.isNotEmpty() || url.password.isNotEmpty() || query.method !in setOf("GET", "HEAD", "POST")) {
        throw InputError(R.string.invalid_url)
    }
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "TelcoAIO-NetworkToolbox")
        .method(query.method, if (query.method == "POST") ByteArray(0).toRequestBody() else null).build()
    val timings = HttpTimings()
    // This call gets its own event listener and redirect settings, and the shared client is left
    // unchanged.
    val httpClient = client.newBuilder()
        .eventListener(timings)
        .followRedirects(query.follow)
        .followSslRedirects(query.follow)
        .build()
    val started = System.nanoTime()
    return httpClient.lookupFetch(request) { response ->
        val preview = ByteArrayOutputStream(2048)
        var received = 0
        // Count the body up to the size cap, keeping only a short preview.
        response.body?.byteStream()?.let { stream ->
            val buffer = ByteArray(8192)
            while (received <= 8_388_608) {
                // Each read is capped so that received can pass 8_388_608 by at most one byte.
                // That extra byte marks truncation and ends the loop.
                val read = stream.read(buffer, 0, minOf(buffer.size, 8_388_609 - received))
                if (read < 0) break
                if (preview.size() < 2048) preview.write(buffer, 0, minOf(2048 - preview.size(), read))
                received += read
            }
        }
        val finished = System.nanoTime()
        // Walks back through priorResponse from the final response, then reverses the list so the
        // redirect hops appear oldest first.
        val redirects = generateSequence(response) { it.priorResponse }.toList().asReversed()
            .joinToString("\n") { "${it.code}  ${it.request.url}" }
        val headers = response.headers.joinToString("\n") { (name, value) -> "$name: $value" }
        val sections = mutableListOf(field(R.string.response, "${response.code} ${response.message}".trim()), field(R.string.protocol, response.protocol),
            field(R.string.duration, millis(finished - started)),
            field(R.string.lookup_phases, listOf("DNS" to timings.dns, "TCP" to timings.tcp, "TLS" to timings.tls, "TTFB" to timings.ttfb).joinToString("\n") { "${it.first}   ${it.second?.let(::millis) ?: "—"}" }),
            field(R.string.lookup_received, if (received > 8_388_608) context.getString(R.string.lookup_body_limit) else "$received B"),
            field(R.string.redirects, redirects),
            field(R.string.headers, headers.ifBlank { context.getString(R.string.no_headers) }))
        val type = response.body?.contentType()
        val charset = type?.charset(Charsets.UTF_8)?.name() ?: "UTF-8"
        val decoded = preview.toString(charset)
        // Known text subtypes count as readable. With no content type, the preview counts as
        // readable only if it has no replacement characters and no control characters other than
        // newline, carriage return and tab.
        val readable = (type?.type == "text" || type?.subtype?.contains("json") == true || type?.subtype?.contains("xml") == true ||
            type?.subtype?.contains("javascript") == true) || (type == null && decoded.none { it == '\uFFFD' || it.isISOControl() && it !in "\n\r\t" })
        if (readable && decoded.isNotBlank()) sections += field(R.string.lookup_preview, decoded)
        sections.joinToString("\n\n")
    }
}
