/*
 * Draws the VPN home screen entirely from values the caller passes in: connection state, premium
 * flag, active server, connection details and an optional error. HomeScreen turns the state into a
 * single accent color and hands it to ConnectButton and StatusPill, so the button, its glow and
 * the status dot always agree. Taps go straight to the caller's callbacks; nothing here changes
 * the connection, so the caller must pass the updated state back in for the screen to change. The
 * details block and the server card below the button each switch on whether their inputs are null.
 */
package com.belvoro.ogurec.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvoro.ogurec.R
import com.belvoro.ogurec.vpn.ConnectionState
import com.belvoro.ogurec.vpn.VpnController

/**
 * Fixed color for the error line at the bottom of HomeScreen; unlike the status colors, it does
 * not follow the connection state.
 */
private val MaterialThemeError = Color(0xFFE0553C)

/**
 * Holds no state of its own beyond scroll and animations, so every change on screen comes from a
 * new set of arguments.
 */
@Composable
fun HomeScreen(
    vpnState: ConnectionState,
    premium: Boolean,
    activeServer: ActiveServerUi?,
    connInfo: VpnController.ConnInfo?,
    error: String?,
    onToggle: () -> Unit,
    onServers: () -> Unit,
    onAccount: () -> Unit,
    onTraffic: () -> Unit,
    onScan: () -> Unit,
) {
    // The `when` in statusText lists five states with no else, so the else here covers only
    // Disconnected. Connecting and Disconnecting share one in-progress color.
    val accent = when (vpnState) {
        is ConnectionState.Connected -> brandLime
        is ConnectionState.Error -> Color(0xFFFF453A)
        is ConnectionState.Connecting, is ConnectionState.Disconnecting -> Color(0xFFFF9F0A)
        else -> brandGreen
    }
    ScreenBackground {
        // Insets padding comes before verticalScroll, so the safe area stays fixed while content
        // scrolls inside it. The padding after the scroll belongs to the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                PillIconButton({ Text("📷", fontSize = 15.sp) }, onScan)
                Spacer(Modifier.width(10.dp))
                PillIconButton({ Text("📊", fontSize = 15.sp) }, onTraffic)
                // The weighted spacer takes all free width, pushing the account pill to the right
                // edge.
                Spacer(Modifier.weight(1f))
                // Clip runs before background and pressable, so the fill and the press area take
                // the pill shape. Padding comes last, so the padded area is clickable too.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.08f))
                        .pressable(onClick = onAccount)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon tint and the label both follow premium, so the pill changes look as
                    // one unit.
                    Icon(
                        Icons.Filled.WorkspacePremium, null, Modifier.size(18.dp),
                        tint = if (premium) brandLime else Color.White.copy(alpha = 0.85f),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (premium) "Premium" else "Тариф",
                        color = if (premium) brandLime else Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = "Логотип",
                    modifier = Modifier.height(96.dp),
                )
                Text(
                    "Дикий огурец",
                    color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                )
            }

            Spacer(Modifier.height(8.dp))
            // hasServer only changes how the button looks; onToggle stays wired, so a tap with no
            // server still reaches the caller.
            ConnectButton(
                state = vpnState,
                accent = accent,
                hasServer = activeServer != null,
                onToggle = onToggle,
            )
            // A missing server overrides the state text and the dot color in StatusPill.
            StatusPill(vpnState, accent, activeServer == null)

            // Both checks are needed: connInfo can be non-null in other states, but details show
            // only while connected.
            if (vpnState is ConnectionState.Connected && connInfo != null) {
                ConnectionDetails(connInfo)
            }

            Spacer(Modifier.height(8.dp))
            if (activeServer != null) {
                // The "Авто" label appears only for non-premium users on a non-custom server. For
                // example, premium=false and isCustom=false gives auto=true, while premium=true
                // gives false whatever the server.
                ServerCard(ui = activeServer, auto = !premium && !activeServer.isCustom, onClick = onServers)
            } else {
                NoServerCard(onClick = onServers)
            }

            // The error shows in any connection state and disappears only when the caller passes
            // null.
            if (error != null) {
                Text(error, color = MaterialThemeError, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun ConnectButton(
    state: ConnectionState,
    accent: Color,
    hasServer: Boolean,
    onToggle: () -> Unit,
) {
    // Color changes, such as between the disconnected and connected accents or to gray when the
    // server disappears, fade over 300 ms instead of jumping.
    val color by animateColorAsState(if (hasServer) accent else Color.Gray, tween(300), label = "accent")
    // Busy states disable the press below, so a second tap cannot arrive mid-transition.
    val busy = state is ConnectionState.Connecting || state is ConnectionState.Disconnecting
    // The transition runs while the button is on screen, swinging between 0.92 and 1.12 over 1400
    // ms each way with reversal, but scale uses it only when connected.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val pulseScale by pulse.animateFloat(
        0.92f, 1.12f,
        infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "pulseScale",
    )
    // The glow only pulses while connected
    val scale = if (state is ConnectionState.Connected) pulseScale else 1f

    // The 230 dp outer box is the touch target. Its children stack in order: the blurred glow (190
    // dp), the ring (200 dp) and the solid disc (170 dp) on top.
    Box(
        modifier = Modifier
            .size(230.dp)
            .pressable(enabled = !busy, onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // Scale is applied before blur, so the glow grows as a whole. Unbounded edges let the blur
        // spread past the 190 dp box. Without a server the glow drops from 0.30 to 0.12 alpha.
        Box(
            Modifier
                .size(190.dp)
                .scale(scale)
                .blur(34.dp, BlurredEdgeTreatment.Unbounded)
                .clip(CircleShape)
                .background(color.copy(alpha = if (hasServer) 0.30f else 0.12f)),
        )
        Box(Modifier.size(200.dp).border(2.dp, color.copy(alpha = 0.5f), CircleShape))
        // The disc shades from the full accent down to 80% alpha of it.
        Box(
            modifier = Modifier
                .size(170.dp)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(color, color.copy(alpha = 0.8f)))),
            contentAlignment = Alignment.Center,
        ) {
            // While busy, a spinner replaces the icon, matching the disabled press.
            if (busy) {
                CircularProgressIndicator(
                    Modifier.size(48.dp), color = Color.White, strokeWidth = 4.dp,
                )
            } else {
                // The power icon appears with a server and the add icon without one, which is also
                // dimmed to 0.7 alpha.
                Icon(
                    if (hasServer) Icons.Filled.PowerSettingsNew else Icons.Filled.Add,
                    null,
                    Modifier.size(64.dp),
                    tint = Color.White.copy(alpha = if (hasServer) 1f else 0.7f),
                )
            }
        }
    }
}

@Composable
private fun StatusPill(state: ConnectionState, accent: Color, noServer: Boolean) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(if (noServer) Color.Gray else accent),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            if (noServer) "Нет сервера" else statusText(state),
            color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The `when` has no else, so adding a ConnectionState subtype makes this fail to compile until a
 * label is given.
 */
private fun statusText(state: ConnectionState) = when (state) {
    is ConnectionState.Disconnected -> "Отключено"
    is ConnectionState.Connecting -> "Подключение…"
    is ConnectionState.Connected -> "Подключено"
    is ConnectionState.Disconnecting -> "Отключение…"
    is ConnectionState.Error -> "Ошибка"
}

@Composable
private fun ConnectionDetails(info: VpnController.ConnInfo) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(cornerRadius = 14.dp)
            .limeBorder(cornerRadius = 14.dp, alpha = 0.2f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A positive port is appended, giving for example "host:443". Port 0 or below shows the
        // address alone.
        DetailRow("Сервер", if (info.port > 0) "${info.address}:${info.port}" else info.address)
        // A null or empty sni skips both the divider and the masking row.
        info.sni?.takeIf { it.isNotEmpty() }?.let { sni ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.White.copy(alpha = 0.08f)),
            )
            DetailRow("Маскировка", sni)
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    // The weighted spacer keeps labels left and values right. Long values are cut to one line with
    // an ellipsis.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ServerCard(ui: ActiveServerUi, auto: Boolean, onClick: () -> Unit) {
    // The whole card is clickable, and the chevron signals that it opens the server list through
    // onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(cornerRadius = 16.dp)
            .pressable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerImage(ui.imageRes, 44.dp, 44.dp, 10.dp)
        Spacer(Modifier.width(14.dp))
        // The first line reads "Сервер · Авто" when auto is true and "Сервер" otherwise; the
        // second line shows the flag and the name.
        Column {
            Text(
                if (auto) "Сервер · Авто" else "Сервер",
                color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ui.flag, fontSize = 15.sp)
                Spacer(Modifier.width(6.dp))
                Text(ui.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, tint = Color.White.copy(alpha = 0.4f))
    }
}

@Composable
private fun NoServerCard(onClick: () -> Unit) {
    // Shown when there is no active server; it calls the same onServers callback as ServerCard,
    // with a lime border to draw attention.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(cornerRadius = 16.dp)
            .limeBorder(cornerRadius = 16.dp, alpha = 0.3f)
            .pressable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(28.dp), tint = brandLime)
        Spacer(Modifier.width(14.dp))
        // The weighted column takes the free width, keeping the chevron at the right edge even
        // with long text.
        Column(Modifier.weight(1f)) {
            Text("Нет доступного сервера", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("Добавьте свой конфиг или выберите локацию", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        }
        Icon(Icons.Filled.ChevronRight, null, tint = Color.White.copy(alpha = 0.4f))
    }
}
