/*
 * Holds the VPN connection state and current server details as StateFlows, and starts or stops
 * BelvoroVpnService through intents. start records server info parsed from the config, then
 * launches the service with the config as an extra. update replaces the state and drops that info
 * once the state becomes Disconnected or Error. stop sends ACTION_STOP to the same service.
 */
package com.belvoro.ogurec.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Точка доступа к состоянию VPN и сведениям о текущем сервере.
 */
object VpnController {

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _info = MutableStateFlow<ConnInfo?>(null)
    val connectionInfo: StateFlow<ConnInfo?> = _info.asStateFlow()

    /**
     * sni is null when the outbound has no tls object or an empty server_name.
     */
    data class ConnInfo(val address: String, val port: Int, val sni: String?)

    fun update(state: ConnectionState) {
        _state.value = state
        if (state is ConnectionState.Disconnected || state is ConnectionState.Error) {
            // адрес хранить больше не нужно
            _info.value = null
        }
    }

    fun start(context: Context, config: String) {
        // The info is set before the service starts, so observers can show the server while
        // connecting. An unparsable config leaves it null.
        _info.value = parseInfo(config)
        val intent = Intent(context, BelvoroVpnService::class.java)
            .putExtra("config", config)
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context) {
        val intent = Intent(context, BelvoroVpnService::class.java)
            .setAction(BelvoroVpnService.ACTION_STOP)
        context.startService(intent)
    }

    /** Достаёт адрес/порт/SNI из outbounds sing-box конфига. */
    private fun parseInfo(config: String): ConnInfo? = runCatching {
        // Because runCatching is inline, return null leaves parseInfo directly. Malformed JSON
        // throws, and getOrNull turns that into null.
        val outbound = JSONObject(config)
            .optJSONArray("outbounds")?.optJSONObject(0) ?: return null
        val address = outbound.optString("server").ifEmpty { return null }
        // optInt gives 0 when server_port is missing.
        val port = outbound.optInt("server_port")
        val sni = outbound.optJSONObject("tls")?.optString("server_name")
            ?.takeIf { it.isNotEmpty() }
        ConnInfo(address, port, sni)
    }.getOrNull()
}
