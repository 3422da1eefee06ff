/*
 * Runs remote network probes over HTTP: a multi-city ping through the Globalping measurements API,
 * an IP geolocation lookup and a Cloudflare speed test. Every JSON call passes through fetch,
 * which turns OkHttp's callback into a cancellable suspend call and rejects non-2xx replies. json
 * then caps the body at 1 MiB before parsing it. global creates one measurement and polls it by
 * id, emitting rows on each poll until it finishes, fails or runs out of attempts.
 */
package com.ralrero.telcoaio.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * pollMs is the pause between polls in global; a non-null transferSizes replaces the profile's
 * tiers in speed.
 */
class ProbeRemote(
    private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build(),
    private val globalBase: HttpUrl = "https://api.globalping.io/v1/".toHttpUrl(),
    private val speedBase: HttpUrl = "https://speed.cloudflare.com/".toHttpUrl(),
    private val pollMs: Long = 1_000L,
    private val transferSizes: List<Int>? = null
) {
    // Bridges the OkHttp callback to a suspend call; cancelling the coroutine cancels the call.
    private suspend fun <T> fetch(request: Request, consume: (Response) -> T): T =
        suspendCancellableCoroutine { continuation ->
            val call = http.newCall(request)
            // Registered before enqueue, so a cancellation that arrives while the call is starting
            // still cancels it.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    // runCatching turns a bad status or an exception from consume into a failed
                    // resumption instead of a throw on OkHttp's callback thread; use closes the
                    // body on both paths.
                    continuation.resumeWith(runCatching {
                        response.use { current ->
                            if (!current.isSuccessful) throw IOException("HTTP ${current.code} ${current.message}")
                            consume(current)
                        }
                    })
                }
            })
        }

    private suspend fun json(request: Request): JSONObject = fetch(request) { response ->
        val source = response.body?.source() ?: throw IOException("Empty HTTP response")
        // request returns true only if at least that many bytes can be buffered. A 1,048,577-byte
        // body throws, while an exactly 1,048,576-byte body is parsed.
        if (source.request(1024 * 1024 + 1L)) throw IOException("Response exceeds 1 MiB")
        JSONObject(source.readUtf8())
    }

    suspend fun global(target: String, emit: (List<GlobalRow>) -> Unit): Unit {
        // limit is set to probes.size, so the request asks for as many probes as there are listed
        // locations.
        val probes = listOf(
            "San Jose" to "US", "Ashburn" to "US",
            "Shanghai" to "CN", "Mumbai" to "IN", "Frankfurt" to "DE",
            "Singapore" to "SG", "Sao Paulo" to "BR", "Lagos" to "NG",
            "London" to "GB", "Sydney" to "AU"
        )
        val locations = JSONArray()
        probes.forEach { (city, country) ->
            locations.put(JSONObject().put("country", country).put("city", city))
        }
        val requestBody = JSONObject()
            .put("type", "ping")
            .put("target", probeHost(target))
            .put("limit", probes.size)
            .put("measurementOptions", JSONObject().put("packets", 10))
            .put("locations", locations)
        val collection = globalBase.newBuilder().addPathSegment("measurements").build()
        val created = json(Request.Builder()
            .url(collection)
            .header("Accept", "application/json")
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build())
        val id = created.getString("id")
        // Only ids of 1 to 80 letters, digits, underscores or hyphens are accepted before the id
        // is used as a path segment of the poll URL.
        if (!Regex("[A-Za-z0-9_-]{1,80}").matches(id)) {
            throw InputError(R.string.invalid_response)
        }
        val poll = Request.Builder().url(collection.newBuilder().addPathSegment(id).build()).build()

        // At most 60 polls, and the first has no delay. With the default 1000 ms, that is about 59
        // s of waiting before the timeout error.
        repeat(60) { attempt ->
            if (attempt > 0) delay(pollMs)
            val response = json(poll)
            // The poll reply must echo the same id.
            if (response.getString("id") != id) throw InputError(R.string.invalid_response)
            val measurements = response.optJSONArray("results") ?: JSONArray()
            val rows = ArrayList<GlobalRow>()
            for (index in 0 until measurements.length()) {
                val entry = measurements.getJSONObject(index)
                // Entries still missing probe or result are skipped rather than treated as errors.
                val probe = entry.optJSONObject("probe") ?: continue
                val result = entry.optJSONObject("result") ?: continue
                val stats = result.optJSONObject("stats")
                rows.add(
                    GlobalRow(
                        site = listOf("city", "country", "network")
                            .map(probe::optString).filter(String::isNotEmpty).joinToString(" · "),
                        ip = result.optString("resolvedAddress", ""),
                        status = result.optString("status"),
                        avg = stats.statValue("avg"),
                        min = stats.statValue("min"),
                        max = stats.statValue("max"),
                        loss = stats.statValue("loss")
                    )
                )
            }
            // Each emit carries the full current row list, so callers should replace earlier rows,
            // not append to them.
            emit(rows)
            // A finished measurement with no usable rows counts as a failure. Any status other
            // than finished or in-progress also fails.
            when (response.getString("status")) {
                "finished" -> return if (rows.isNotEmpty()) Unit else throw InputError(R.string.probe_remote_failed)
                "in-progress" -> Unit
                else -> throw InputError(R.string.probe_remote_failed)
            }
        }
        throw InputError(R.string.timeout)
    }

    /**
     * A missing stats object gives null. A missing key gives NaN from optDouble, which isFinite
     * then turns into null.
     */
    private fun JSONObject?.statValue(key: String): Double? =
        this?.optDouble(key)?.takeIf { it.isFinite() }

    suspend fun geo(ip: String): ProbePlace? {
        // Returns null without any request when publicProbeIp rejects the address.
        if (!publicProbeIp(ip)) return null
        val request = Request.Builder()
            .url("https://ipwho.is/".toHttpUrl().newBuilder().addPathSegment(ip).build()).build()
        val obj = json(request)
        // An unsuccessful lookup yields null, but HTTP and size errors still throw from fetch.
        if (!obj.optBoolean("success")) return null
        val lat = obj.optDouble("latitude"); val lon = obj.optDouble("longitude")
        // Missing coordinates come back as NaN, which fails both range checks and also returns
        // null.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        val name = listOf(obj.optString("city"), obj.optString("country"))
            .filter { it.isNotEmpty() }.joinToString(", ")
        return ProbePlace(name, lat, lon)
    }

    suspend fun speed(
        profile: SpeedProfile = SpeedProfile.QUICK,
        emit: (SpeedReading) -> Unit
    ): SpeedResult {
        // Each run builds a fresh measurement that shares this class's HTTP client.
        val measurement = CloudflareHttpMeasurement(http, speedBase)
        return CloudflareSpeedTest(
            tiers = transferSizes?.map { SpeedTier(it, 1) } ?: profile.tiers,
            idleCount = profile.idleCount,
            measure = measurement::measure
        ).run(emit)
    }
}
