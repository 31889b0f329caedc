/*
 * Runs the engine inside Android's VpnService and reports each transition to VpnController. A
 * start intent carries the engine config in its "config" string extra. The service then goes
 * foreground with a notification naming the server, closes any previous engine, and creates and
 * starts a new one, reporting Connecting and then Connected or Error. An ACTION_STOP intent
 * reports Disconnecting, closes the engine, reports Disconnected and stops the service. onDestroy
 * closes the engine too.
 */
package com.belvoro.ogurec.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import androidx.core.app.NotificationCompat
import com.belvoro.ogurec.R
import io.nekohasekai.libbox.Libbox
import org.json.JSONObject

/**
 * VPN-сервис: держит движок, пока туннель поднят, и сообщает состояние в [VpnController].
 */
class BelvoroVpnService : VpnService() {

    /**
     * At most one engine is held. Each start command closes the previous one, and close() sets
     * this field to null, so a repeated close does nothing.
     */
    private var box: Libbox.BoxService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path never touches the foreground notification or the config. It only closes
        // the engine and reports the two states in order.
        if (intent?.action == ACTION_STOP) {
            VpnController.update(ConnectionState.Disconnecting)
            close()
            VpnController.update(ConnectionState.Disconnected)
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent or a missing extra becomes an empty string here.
        val config = intent?.getStringExtra("config").orEmpty()
        // Started with startForegroundService, so the service enters the foreground at once.
        startForeground(NOTIFICATION_ID, notification(config))
        VpnController.update(ConnectionState.Connecting)
        // Closing first lets a new start command replace a running engine, so two engines never
        // run side by side.
        close()
        try {
            // The running engine is also what TrafficAnalytics' command client attaches to.
            box = Libbox.newService(config).also { it.start() }
            VpnController.update(ConnectionState.Connected)
        } catch (e: Exception) {
            // A null exception message falls back to the fixed text. The notification is then
            // removed and the service stops, so a failed start leaves nothing in the foreground;
            // ConnectTest reaches this branch with "{not json".
            VpnController.update(ConnectionState.Error(e.message ?: "Движок не запустился"))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    private fun close() {
        box?.close()
        box = null
    }

    /**
     * The server label comes from the config's outbounds array. Any failure, such as bad JSON or
     * no outbounds, shows a dash in the notification.
     */
    private fun notification(config: String): android.app.Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        val server = runCatching { VlessParser.serverAddress(JSONObject(config).getJSONArray("outbounds")) }
            .getOrDefault("—")
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("Дикий огурец")
            .setContentText("VPN: $server")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.belvoro.ogurec.STOP"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
    }
}
