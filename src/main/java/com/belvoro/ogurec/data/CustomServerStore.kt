/*
 * Persists user-added servers as one JSON array string in private SharedPreferences. list parses
 * that string into CustomServer objects, and add, update and remove each read the full list with
 * list, change it in memory and hand the result to save, which rewrites the whole array.
 */
package com.belvoro.ogurec.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Хранилище своих серверов в SharedPreferences (JSON-массив).
 */
class CustomServerStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("custom_servers", Context.MODE_PRIVATE)

    fun list(): List<CustomServer> {
        // A missing key falls back to "[]". A stored string that is not a valid JSON array yields
        // an empty list instead of an error.
        val arr = runCatching {
            JSONArray(prefs.getString(KEY, "[]"))
        }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            CustomServer(
                id = o.getString(""),
                name = o.getString("name"),
                raw = o.getString("raw"),
                icon = o.optString("icon", "icon_self").ifEmpty { "icon_self" },
            )
        }
    }

    /**
     * The new server gets a random UUID id, and a blank name becomes "Свой сервер". It is appended
     * after the existing entries, so list order is insertion order.
     */
    fun add(name: String, raw: String, icon: String = "icon_self"): CustomServer {
        val server = CustomServer(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { "Свой сервер" },
            raw = raw,
            icon = icon,
        )
        save(list() + server)
        return server
    }

    /** Обновляет имя и иконку сервера; пустое имя оставляет прежнее. */
    fun update(id: String, name: String, icon: String) {
        val updated = list().map {
            // The icon is always replaced, but a blank name keeps the old one. If no entry has
            // this id, the same list is written back unchanged.
            if (it.id == id) it.copy(name = name.ifBlank { it.name }, icon = icon) else it
        }
        save(updated)
    }

    /**
     * Drops every entry with a matching id. With no match it just rewrites the list as is.
     */
    fun remove(id: String) = save(list().filterNot { it.id == id })

    private fun save(items: List<CustomServer>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("", it.id)
                    .put("name", it.name)
                    .put("raw", it.raw)
                    .put("icon", it.icon)
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following list() already sees the new array.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private companion object { const val KEY = "servers" }
}
