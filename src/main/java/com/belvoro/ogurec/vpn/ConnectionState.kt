package com.belvoro.ogurec.vpn

/** Состояние туннеля, которое сервис сообщает через [VpnController.update]. */
sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data object Disconnecting : ConnectionState()
    data class Error(val message: String) : ConnectionState()

    /** True while the tunnel is coming up or up: it gates the toggle, reconnects and the apply banner. */
    val isActive: Boolean get() = this is Connecting || this is Connected
}
