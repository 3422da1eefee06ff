/*
 * Persists a list of saved diagnostic results as one JSON array string in private shared
 * preferences and rebuilds them on load. save writes every field of each result and its query.
 * load reads them back, skipping entries that are not objects or whose tool name matches no Tool
 * entry, and fills missing query fields with defaults. Malformed stored JSON yields an empty list
 * rather than an exception.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class History(context: Context) {
    private val prefs = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    fun load(): List<SavedResult> = try {
        val array = JSONArray(prefs.getString("history", "[]"))
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // A tool name that matches no Tool entry drops only that entry instead of failing the
            // whole load.
            val tool = Tool.entries.firstOrNull { it.name == item.optString("tool") } ?: return@mapNotNull null
            SavedResult(
                item.optString("id"), item.optLong("time"),
                Query(
                    tool, item.optString("input"), item.optString("type", "A"),
                    item.optString("method", "GET"), item.optBoolean("follow", true),
                    item.optString("resolver", "default"), item.optString("customResolver")
                ),
                item.optString("result")
            )
        }
    } catch (e: JSONException) { emptyList() }

    fun save(items: List<SavedResult>) {
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id).put("time", it.time).put("tool", it.query.tool.name)
                    .put("input", it.query.input).put("type", it.query.type).put("method", it.query.method)
                    .put("follow", it.query.follow).put("resolver", it.query.resolver)
                    .put("customResolver", it.query.customResolver).put("result", it.result)
            )
        }
        prefs.edit().putString("history", array.toString()).apply()
    }
}
