// Stand-in for the VPN engine library io.nekohasekai.libbox, which no registry here serves.
// Only the members that the app calls: it parses the config it is given, keeps whether it runs,
// and relays the connections that a test or a run opens to the attached command clients. It
// proxies nothing.
package io.nekohasekai.libbox

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object Libbox {
    /** The started service, null while none runs. */
    @Volatile var service: BoxService? = null
        private set

    /** Malformed JSON, or a config without outbounds, is refused with an exception. */
    fun newService(config: String): BoxService {
        JSONObject(config).getJSONArray("outbounds")
        return BoxService()
    }

    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions): CommandClient =
        CommandClient(handler, options)

    class BoxService internal constructor() {
        internal val clients = CopyOnWriteArrayList<CommandClient>()

        fun start() { service = this }

        fun close() {
            if (service === this) service = null
            clients.forEach { it.handler.disconnected("closed") }
            clients.clear()
        }

        /** A connection through the tunnel; true when an attached client was told of it. */
        fun openConnection(id: String, domain: String): Boolean {
            val targets = clients.filter { LIBBOX_COMMAND_CONNECTIONS in it.options.commands }
            targets.forEach { it.handler.writeConnectionEvents(ConnectionEvents(listOf(ConnectionEvent(Connection(id, domain))))) }
            return targets.isNotEmpty()
        }
    }

    private const val LIBBOX_COMMAND_CONNECTIONS = 4
}

class CommandClient internal constructor(
    internal val handler: CommandClientHandler,
    internal val options: CommandClientOptions,
) {
    /** Attaches to the running service; throws when none runs. */
    fun connect() {
        val box = Libbox.service ?: error("engine is not running")
        box.clients += this
        handler.connected()
    }

    fun disconnect() {
        Libbox.service?.clients?.remove(this)
    }
}

class CommandClientOptions {
    var statusInterval: Long = 0
    internal val commands = mutableListOf<Int>()
    fun addCommand(command: Int) { commands += command }
}

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String?)
    fun writeStatus(message: StatusMessage?)
    fun writeGroups(message: OutboundGroupIterator?)
    fun writeOutbounds(message: OutboundGroupItemIterator?)
    fun clearLogs()
    fun writeLogs(messageList: LogIterator?)
    fun writeConnectionEvents(events: ConnectionEvents?)
    fun initializeClashMode(modeList: StringIterator?, currentMode: String?)
    fun updateClashMode(newMode: String?)
    fun setDefaultLogLevel(level: Int)
}

class ConnectionEvents internal constructor(private val events: List<ConnectionEvent?>) {
    fun iterator(): Iterator<ConnectionEvent?> = events.iterator()
}

class ConnectionEvent(val connection: Connection?)

class Connection(val id: String, val domain: String?)

class StatusMessage
class OutboundGroupIterator
class OutboundGroupItemIterator
class LogIterator
class StringIterator
