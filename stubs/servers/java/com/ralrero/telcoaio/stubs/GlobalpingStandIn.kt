// Stand-in for the Globalping measurements API (api.globalping.io/v1): POST measurements creates a
// ping measurement, GET measurements/{id} polls it. Each requested location that
// stubs/servers/data/globalping-probes.txt lists is measured by running this machine's ping
// (/system/bin/ping) against the target; the measurement finishes when every probe has.
package com.ralrero.telcoaio.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class GlobalpingStandIn : AutoCloseable {
    private val probes = File("stubs/servers/data/globalping-probes.txt").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
    private val results = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}/v1/"

    init {
        server.executor = pool
        server.createContext("/v1/measurements") { exchange ->
            val id = exchange.requestURI.path.removePrefix("/v1/measurements").trim('/')
            val reply = if (exchange.requestMethod == "POST") {
                create(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            } else results[id]?.let { entries ->
                val list = synchronized(entries) { entries.toList() }
                val done = list.all { it.getJSONObject("result").getString("status") != "in-progress" }
                JSONObject().put("id", id).put("status", if (done) "finished" else "in-progress").put("results", JSONArray(list))
            }
            val body = (reply ?: JSONObject().put("error", "not found")).toString().toByteArray()
            exchange.sendResponseHeaders(if (reply == null) 404 else if (id.isEmpty()) 202 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun create(request: JSONObject): JSONObject {
        val id = UUID.randomUUID().toString().replace("-", "")
        // The request's type is never read, so every measurement here is a ping, while Globalping
        // also runs traceroute, dns, mtr and http measurements.
        val target = request.getString("target")
        val packets = request.optJSONObject("measurementOptions")?.optInt("packets", 3) ?: 3
        val wanted = request.getJSONArray("locations").let { locations -> List(locations.length()) { locations.getJSONObject(it).optString("city") } }
        // Only each location's city field is matched here, while Globalping also selects probes by
        // other location fields such as country or magic.
        val chosen = probes.filter { it[0] in wanted }.take(request.optInt("limit", 1))
        fun entry(probe: List<String>, result: JSONObject) = JSONObject().put("result", result)
            .put("probe", JSONObject().put("city", probe[0]).put("country", probe[1]).put("network", probe[2]))
        val list = Collections.synchronizedList(chosen.map { entry(it, JSONObject().put("status", "in-progress")) })
        results[id] = list
        chosen.forEachIndexed { i, probe -> thread(isDaemon = true) { list[i] = entry(probe, ping(target, packets)) } }
        return JSONObject().put("id", id).put("probesCount", list.size)
    }

    // Pings the target from this machine and reports it the way Globalping's ping result does.
    private fun ping(target: String, packets: Int): JSONObject = try {
        val address = InetAddress.getByName(target).hostAddress
        val process = ProcessBuilder("/system/bin/ping", "-n", "-q", "-c", "$packets", "-i", "0.2", "-w", "10", address)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().also { process.waitFor() }
        val counts = Regex("(\\d+) packets transmitted, (\\d+) received").find(output)!!.groupValues
        val (total, received) = counts[1].toInt() to counts[2].toInt()
        val stats = JSONObject().put("total", total).put("rcv", received).put("drop", total - received)
            .put("loss", (total - received) * 100.0 / total)
        Regex("= ([\\d.]+)/([\\d.]+)/([\\d.]+)/").find(output)?.groupValues?.let {
            stats.put("min", it[1].toDouble()).put("avg", it[2].toDouble()).put("max", it[3].toDouble())
        }
        JSONObject().put("status", "finished").put("resolvedAddress", address).put("stats", stats)
    } catch (e: Exception) {
        JSONObject().put("status", "failed").put("rawOutput", e.toString())
    }

    override fun close() {
        server.stop(0)
        pool.shutdown()
    }
}
