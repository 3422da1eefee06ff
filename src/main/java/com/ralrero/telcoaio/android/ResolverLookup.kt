/*
 * Runs DNS lookups against a chosen resolver and turns the answers into display text. run picks a
 * Resolver for the query and calls resolve, then formats each record as its name, type, TTL and
 * data under a header with the resolver name and elapsed time. resolve sends the question over UDP
 * when the endpoint is an address literal. Otherwise it uses HTTPS, as a JSON GET or a wire-format
 * POST. benchmark times three A lookups per resolver at once and ranks the resolvers by their
 * average time.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

class ResolverLookup(
    private val context: Context,
    client: OkHttpClient,
    private val googleEndpoint: String,
) {
    /**
     * Derived from the given client, so it keeps that client's settings, except that redirects
     * between HTTP and HTTPS are not followed.
     */
    private val dnsClient = client.newBuilder().followSslRedirects(false).build()

    /**
     * "default" takes the default entry but swaps in googleEndpoint, "custom" is built from the
     * query, and any unknown name raises InputError.
     */
    private fun resolver(query: Query): Resolver = when (query.resolver) {
        "default" -> lookupResolvers.getValue("default").copy(endpoint = googleEndpoint)
        "custom" -> customResolver(query.customResolver)
        else -> lookupResolvers[query.resolver] ?: throw InputError(R.string.lookup_invalid_resolver)
    }

    suspend fun run(query: Query, name: String, type: String): String {
        val server = resolver(query)
        val start = System.nanoTime()
        val records = try {
            resolve(server, name, type)
        } catch (e: DnsStatus) {
            // NXDOMAIN on a reverse lookup just means there is no PTR record.
            if (e.code != 3 || query.tool != Tool.REVERSE) {
                // A DNS status becomes an IOException, with a label for known codes: code 2 gives
                // the status text plus "(SERVFAIL)", while an unlisted code such as 4 gives the
                // status text alone.
                throw IOException(context.getString(R.string.dns_status, e.code) + " " + when (e.code) {
                    2 -> "(SERVFAIL)"
                    3 -> "(NXDOMAIN)"
                    5 -> "(REFUSED)"
                    else -> ""
                })
            }
            return context.getString(R.string.dns_no_answer)
        }
        // Reverse lookups keep only type 12 records, and if none remain the no-answer text is
        // returned.
        val visible = if (query.tool == Tool.REVERSE) records.filter { it.type == 12 } else records
        if (visible.isEmpty()) return context.getString(R.string.dns_no_answer)
        // The elapsed time covers only resolve. A type missing from recordTypes shows as its
        // number, so 65 becomes "TYPE65".
        return "${server.name} · ${millis(System.nanoTime() - start)}\n\n" + visible.joinToString("\n\n") {
            "${it.name}   ${Diagnostics.recordTypes[it.type] ?: "TYPE${it.type}"}   TTL ${it.ttl}\n${it.data}"
        }
    }

    suspend fun resolve(server: Resolver, name: String, type: String): List<DnsRecord> {
        // The type name is matched against recordTypes values to find its numeric id, and an
        // unknown name fails here before any request is sent.
        val id = Diagnostics.recordTypes.entries.firstOrNull { it.value == type }?.key ?: throw InputError(R.string.invalid_domain)
        val literal = Addressing.literal(server.endpoint)
        val question = DnsTransport.question(name, id, literal != null)
        // A literal address is queried directly over UDP instead of over HTTPS.
        if (literal != null) return DnsTransport.udp(question, literal, server.udpPort)
        val url = server.endpoint.toHttpUrl()
        val request = if (server.json) {
            Request.Builder()
                .url(url.newBuilder().addQueryParameter("name", name).addQueryParameter("type", type).build())
                .header("Accept", "application/dns-json")
        } else {
            Request.Builder()
                .url(url)
                .post(question.encode().toRequestBody("application/dns-message".toMediaType()))
                .header("Accept", "application/dns-message")
        }.build()
        return dnsClient.lookupFetch(request) { response ->
            if (!response.isSuccessful) throw IOException(context.getString(R.string.http_status, response.code))
            if (server.json) {
                // At most 128 KiB of the body is read, so a longer JSON body is cut off and fails
                // to parse.
                val body = JSONObject(response.peekBody(128 * 1024).string())
                val status = body.getInt("Status")
                // A nonzero Status is thrown as DnsStatus for run to report, and a set TC flag
                // raises DnsTruncated.
                if (status != 0) throw DnsStatus(status)
                if (body.optBoolean("TC")) throw DnsTruncated()
                val answers = body.optJSONArray("Answer")
                // A missing Answer array yields an empty list, so the !! runs only when at least
                // one entry exists.
                List(answers?.length() ?: 0) { index ->
                    answers!!.getJSONObject(index).run {
                        DnsRecord(getString("name"), getInt("type"), getLong("TTL"), getString("data"))
                    }
                }
            } else {
                // Parameters after ';' are ignored, so "application/dns-message; charset=x" is
                // accepted.
                if (!response.header("Content-Type").orEmpty().substringBefore(';').trim().equals("application/dns-message", ignoreCase = true)) {
                    throw InputError(R.string.invalid_response)
                }
                // Reading one byte past the largest DNS message reveals an oversized body.
                val bytes = response.peekBody(65536).bytes()
                if (bytes.size > 65535) throw InputError(R.string.invalid_response)
                decodeDns(bytes, question)
            }
        }
    }

    /**
     * Each resolver runs in its own async block, and its three attempts run in sequence, each
     * capped at 3400 ms.
     */
    suspend fun benchmark(name: String, servers: List<Resolver> = lookupResolvers.values.toList()): String = coroutineScope {
        servers.map { server ->
            async {
                var failure = ""
                val times = buildList {
                    repeat(3) {
                        val start = System.nanoTime()
                        try {
                            val records = withTimeoutOrNull(3_400) { resolve(server, name, "A") }
                            when {
                                records == null -> failure = context.getString(R.string.timeout)
                                // Only an attempt that returns an A record adds its time.
                                // Otherwise the latest failure message replaces the earlier one.
                                records.any { it.type == 1 } -> add(System.nanoTime() - start)
                                else -> failure = context.getString(R.string.dns_no_answer)
                            }
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so that stopping the scope is not reported
                            // as a resolver failure.
                            throw error
                        } catch (error: Exception) {
                            failure = error.message ?: error.javaClass.simpleName
                        }
                    }
                }
                // The average is null when no attempt succeeded, and such resolvers sort last. For
                // example, times of 20 and 40 ms give "2/3", a minimum of 20 and an average of 30.
                val average = times.average().toLong().takeIf { times.isNotEmpty() }
                average to "${server.name} · ${times.size}/3\n" + (average?.let {
                    context.getString(R.string.lookup_benchmark_times, millis(times.min()), millis(it))
                } ?: failure)
            }
        }.awaitAll().sortedBy { it.first ?: Long.MAX_VALUE }.joinToString("\n\n") { it.second }
    }
}
