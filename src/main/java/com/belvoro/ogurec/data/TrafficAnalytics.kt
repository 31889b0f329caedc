/*
 * Counts the domains seen in libbox connection events, one per connection id, and publishes them
 * grouped by base domain as a sorted StateFlow. sync starts or stops a command client. Its
 * connection-event callback passes domain/id pairs to ingest. ingest updates the shared raw map
 * under lock, then calls rebuild and save. Raw counts are stored as JSON in shared preferences and
 * loaded again when the object is built.
 */
package com.belvoro.ogurec.data

import android.content.Context

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

private const val LIBBOX_COMMAND_CONNECTIONS = 4

// собирает статистику посещаемых доменов из потока соединений libbox
// накапливает (домен -> кол-во)
class TrafficAnalytics(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("analytics", Context.MODE_PRIVATE)
    /**
     * save runs on this scope, so the caller's thread does not build the JSON; SupervisorJob keeps
     * one failed save from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _domains = MutableStateFlow<List<DomainStat>>(emptyList())
    val domains: StateFlow<List<DomainStat>> = _domains.asStateFlow()

    private val _collecting = MutableStateFlow(false)
    val collecting: StateFlow<Boolean> = _collecting.asStateFlow()

    /**
     * the setter calls rebuild at once, so domains shows the new order without waiting for new
     * events.
     */
    var sort: TrafficSort = TrafficSort.COUNT
        set(value) {
            field = value
            rebuild()
        }

    // сырые данные: домен -> количество и время последнего появления
    private data class RawStat(val count: Int, val lastSeen: Long)

    // храним: домен -> (total, last_seen_ms)
    private val raw = HashMap<String, RawStat>()
    // id уже посчитанных соединений, чтобы не дублировать
    private val countedIds = HashSet<String>()
    /**
     * guards raw and countedIds, which the client callback writes and rebuild, save and clearStats
     * read.
     */
    private val lock = Any()

    private var client: CommandClient? = null

    /**
     * load must run before rebuild so the first list emitted already holds the stored counts.
     */
    init {
        load()
        rebuild()
    }

    /**
     * e.g. enabled true and connected false gives want false, so a running client is stopped;
     * calls that don't change want do nothing.
     */
    fun sync(enabled: Boolean, connected: Boolean) {
        val want = enabled && connected
        if (want && !_collecting.value) start()
        else if (!want && _collecting.value) stop()
    }

    private fun start() {
        val options = CommandClientOptions()
        options.statusInterval = 1000000000L
        options.addCommand(LIBBOX_COMMAND_CONNECTIONS)
        val handler = object : CommandClientHandler {
            override fun connected() {}
            override fun disconnected(message: String?) { _collecting.value = false }
            override fun writeStatus(message: StatusMessage?) {}
            override fun writeGroups(message: OutboundGroupIterator?) {}
            override fun writeOutbounds(message: OutboundGroupItemIterator?) {}
            override fun clearLogs() {}
            override fun writeLogs(messageList: LogIterator?) {}
            override fun writeConnectionEvents(events: ConnectionEvents?) {
                val iterator = events?.iterator() ?: return
                // собираем домены новых соединений
                val domains = ArrayList<Pair<String, String>>()
                while (iterator.hasNext()) {
                    val ev = iterator.next()
                    val conn = ev?.connection ?: continue
                    // a null or blank domain is dropped; the connection id is passed along so
                    // ingest can skip repeats.
                    val domain = conn.domain?.trim().orEmpty()
                    if (domain.isNotEmpty()) domains.add(domain to conn.id)
                }
                if (domains.isNotEmpty()) ingest(domains)
            }
            override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
            override fun updateClashMode(newMode: String?) {}
            override fun setDefaultLogLevel(level: Int) {}
        }
        // if no client is created, collecting stays false, so a later sync tries again.
        val c = Libbox.newCommandClient(handler, options) ?: return
        client = c
        _collecting.value = true
        // connect blocks, so it runs on its own thread and any exception is discarded; collecting
        // goes back to false through disconnected.
        thread(name = "analytics-client") { runCatching { c.connect() } }
    }

    private fun stop() {
        // errors from disconnect are ignored, and save still stores the counts gathered while
        // collecting.
        runCatching { client?.disconnect() }
        client = null
        _collecting.value = false
        save()
    }

    fun clearStats() {
        // countedIds is cleared too, so an id that was seen before counts again after a reset.
        synchronized(lock) { raw.clear(); countedIds.clear() }
        save(); rebuild()
    }

    private fun ingest(pairs: List<Pair<String, String>>) {
        var changed = false
        synchronized(lock) {
            val now = System.currentTimeMillis()
            for ((domain, id) in pairs) {
                // countedIds is only in memory, so repeated ids are skipped only until the process
                // restarts. Example: two events with id "a" for "Example.com" add 1 under
                // "example.com".
                if (id.isEmpty() || id in countedIds) continue
                countedIds.add(id)
                val key = domain.lowercase()
                val cur = raw[key]
                raw[key] = RawStat((cur?.count ?: 0) + 1, now)
                changed = true
            }
        }
        // rebuild and save run only if at least one new id was counted.
        if (changed) { rebuild(); save() }
    }

    private fun rebuild() {
        // the copy lets grouping and sorting run outside the lock.
        val snap = synchronized(lock) { raw.toMap() }
        // группируем полные домены по базовому домену
        val tree = HashMap<String, MutableList<SubStat>>()
        for ((full, stat) in snap) {
            val base = DomainGrouping.base(full)
            tree.getOrPut(base) { ArrayList() }
                .add(SubStat(full, stat.count, stat.lastSeen))
        }
        // e.g. subdomains with counts 3 and 2 and lastSeen 5 and 9 under one base give count 5 and
        // lastSeen 9, with subdomains ordered 3 then 2.
        val list = tree.map { (base, subs) ->
            DomainStat(
                base = base,
                count = subs.sumOf { it.count },
                lastSeen = subs.maxOf { it.lastSeen },
                subdomains = subs.sortedByDescending { it.count },
            )
        }
        val out = when (sort) {
            TrafficSort.COUNT -> list.sortedByDescending { it.count }
            TrafficSort.DATE -> list.sortedByDescending { it.lastSeen }
        }
        _domains.value = out
    }

    /**
     * each domain is written as an object with "c" for the count and "t" for last seen; apply
     * writes in the background.
     */
    private fun save() = scope.launch {
        val obj = JSONObject()
        synchronized(lock) {
            for ((d, stat) in raw) {
                obj.put(d, JSONObject().put("c", stat.count).put("t", stat.lastSeen))
            }
        }
        prefs.edit().putString("raw", obj.toString()).apply()
    }

    private fun load() {
        // missing or unreadable stored JSON leaves raw empty.
        val obj = runCatching { JSONObject(prefs.getString("raw", "{}")!!) }.getOrNull() ?: return
        synchronized(lock) {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.getJSONObject(k)
                // optInt and optLong give 0 when a field is absent.
                raw[k] = RawStat(v.optInt("c"), v.optLong("t"))
            }
        }
    }
}
