/*
 * Keeps the traffic mode, the include and exclude domain lists and the analytics flag in a private
 * preferences file. Domains pass through normalize before they are added or checked, so the lists
 * hold bare lowercase hostnames. domains picks the list for a mode, PASSTHROUGH having none, and
 * contains and covered match against that list. Writes use apply, so they return before reaching
 * disk.
 */
package com.belvoro.ogurec.data

import android.content.Context
import android.content.SharedPreferences

/** Persists the traffic mode, the per-mode domain lists and the analytics flag. */
class TrafficStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("traffic", Context.MODE_PRIVATE)

    /**
     * An unknown stored name makes valueOf throw, and runCatching turns that into PASSTHROUGH.
     */
    var mode: TrafficMode
        get() = runCatching { TrafficMode.valueOf(prefs.getString(KEY_MODE, TrafficMode.PASSTHROUGH.name)!!) }
            .getOrDefault(TrafficMode.PASSTHROUGH)
        set(value) = prefs.edit().putString(KEY_MODE, value.name).apply()

    /** Usage metrics switch. Off by default. */
    var analyticsEnabled: Boolean
        get() = prefs.getBoolean(KEY_ANALYTICS, false)
        set(value) = prefs.edit().putBoolean(KEY_ANALYTICS, value).apply()

    val excludeDomains: List<String> get() = list(KEY_EXCLUDE)
    val includeDomains: List<String> get() = list(KEY_INCLUDE)

    fun domains(mode: TrafficMode): List<String> = when (mode) {
        TrafficMode.EXCLUDE     -> excludeDomains
        TrafficMode.INCLUDE     -> includeDomains
        TrafficMode.PASSTHROUGH -> emptyList()
    }

    fun contains(raw: String, mode: TrafficMode): Boolean {
        val d = normalize(raw) ?: return false
        return d in domains(mode)
    }

    /** True if [raw] is on the list or under one of its domains, so `api.x.com`
     *  counts as covered by an `x.com` entry. */
    fun covered(raw: String, mode: TrafficMode): Boolean {
        val d = normalize(raw) ?: return false
        // The leading dot keeps "notx.com" from matching an "x.com" entry.
        return domains(mode).any { entry -> d == entry || d.endsWith(".$entry") }
    }

    fun addDomain(raw: String, mode: TrafficMode) {
        val d = normalize(raw) ?: return
        // Every mode except INCLUDE, PASSTHROUGH included, writes to the exclude list.
        val key = if (mode == TrafficMode.INCLUDE) KEY_INCLUDE else KEY_EXCLUDE
        // The copy is needed because SharedPreferences forbids changing the set it returns.
        val set = prefs.getStringSet(key, emptySet())!!.toMutableSet()
        set.add(d)
        prefs.edit().putStringSet(key, set).apply()
    }

    fun removeDomain(d: String, mode: TrafficMode) {
        val key = if (mode == TrafficMode.INCLUDE) KEY_INCLUDE else KEY_EXCLUDE
        val set = prefs.getStringSet(key, emptySet())!!.toMutableSet()
        set.remove(d)
        prefs.edit().putStringSet(key, set).apply()
    }

    private fun list(key: String): List<String> =
        prefs.getStringSet(key, emptySet())!!.sorted()

    companion object {
        private const val KEY_MODE = "traffic.mode"
        private const val KEY_ANALYTICS = "traffic.analyticsEnabled"
        private const val KEY_EXCLUDE = "traffic.excludeDomains"
        private const val KEY_INCLUDE = "traffic.includeDomains"

        /** Reduce a user-typed entry to a bare lowercase hostname, or null if invalid. */
        fun normalize(raw: String): String? {
            var d = raw.trim().lowercase()
            if (d.isEmpty()) return null
            // The scheme is removed first; otherwise the colon in "https:" would cut the host away
            // at the port step.
            d.indexOf("://").takeIf { it >= 0 }?.let { d = d.substring(it + 3) }
            d.indexOf('/').takeIf { it >= 0 }?.let { d = d.substring(0, it) }
            d.indexOf(':').takeIf { it >= 0 }?.let { d = d.substring(0, it) }
            if (d.startsWith("www.")) d = d.substring(4)
            d = d.trim('.')
            // A name with no dot, such as "localhost", gives null.
            return d.takeIf { it.contains('.') && it.matches(Regex("^[a-z0-9.-]+$")) }
        }
    }
}
