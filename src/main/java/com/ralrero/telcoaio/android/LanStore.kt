/*
 * Persists LAN tool state in one private SharedPreferences file: a JSON array of wake-on-LAN
 * devices, one JSON baseline of service strings per profile, one JSON name and note label per
 * profile and address, and an alerts flag. Each getter parses on demand and falls back to empty or
 * null on malformed JSON. Each setter replaces the whole stored value with an asynchronous apply,
 * whose in-memory change is visible to the next read right away.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Private WoL contacts, overwritable diff baselines and address labels. */
class LanStore(context: Context) {
    private val prefs = context.getSharedPreferences("lan_tools", Context.MODE_PRIVATE)

    /**
     * Any parse failure yields an empty list, entries that are not objects are skipped, and a
     * missing port defaults to 9.
     */
    fun devices(): List<LanDevice> = runCatching {
        val values = JSONArray(prefs.getString(KEY_DEVICES, "[]"))
        (0 until values.length()).mapNotNull {
            values.optJSONObject(it)?.run {
                LanDevice(optString("id"), optString("name"), optString("mac"), optString("host"), optInt("port", 9))
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Overwrites the whole list, so callers must pass every device they want kept.
     */
    fun save(devices: List<LanDevice>) {
        prefs.edit().putString(
            KEY_DEVICES,
            JSONArray().apply {
                devices.forEach { device ->
                    put(JSONObject().put("id", device.id).put("name", device.name).put("mac", device.mac)
                        .put("host", device.host).put("port", device.port))
                }
            }.toString(),
        ).apply()
    }

    fun baseline(profile: String): LanBaseline? {
        // Null when no baseline was saved for this profile or the stored text is not valid JSON.
        val root = runCatching { JSONObject(prefs.getString("$KEY_BASELINE$profile", null) ?: return null) }
            .getOrNull() ?: return null
        val values = root.optJSONArray("services") ?: return null
        // Time is the save moment in epoch milliseconds, and a missing time reads as 0.
        return LanBaseline(
            root.optLong("time"),
            (0 until values.length()).map(values::getString).toSet(),
        )
    }

    fun saveBaseline(profile: String, services: Set<String>): LanBaseline {
        val baseline = LanBaseline(System.currentTimeMillis(), services)
        // Services are stored sorted, so equal sets produce identical JSON.
        prefs.edit().putString(
            "$KEY_BASELINE$profile",
            JSONObject().put("time", baseline.time)
                .put("services", JSONArray(services.sorted())).toString(),
        ).apply()
        return baseline
    }

    fun annotation(profile: String, address: String): Pair<String, String> {
        val root = prefs.getString("$KEY_LABELS$profile.$address", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        return root?.optString("name").orEmpty() to root?.optString("note").orEmpty()
    }

    fun annotate(profile: String, address: String, name: String, note: String) {
        val key = "$KEY_LABELS$profile.$address"
        prefs.edit().apply {
            // A blank name and a blank note together delete the label, so annotation returns a
            // pair of empty strings again.
            if (name.isBlank() && note.isBlank()) remove(key) else putString(
                key,
                JSONObject().put("name", name.trim()).put("note", note.trim()).toString(),
            )
        }.apply()
    }

    var alerts: Boolean
        get() = prefs.getBoolean(KEY_ALERTS, false)
        set(value) = prefs.edit().putBoolean(KEY_ALERTS, value).apply()

    private companion object {
        const val KEY_DEVICES = "devices"
        const val KEY_BASELINE = "baseline."
        const val KEY_LABELS = "label."
        const val KEY_ALERTS = "watch_alerts"
    }
}
