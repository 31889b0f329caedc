/*
 * Renders the server-picker list: a title bar with scan and add buttons, then one lazy column with
 * the country catalogue, a private-server row that cannot be tapped, the user's own configs and
 * hint text. ServersScreen holds no state of its own. Selection, the premium flag and both lists
 * come in as parameters, and each tap goes back out through a callback, so a new selection only
 * shows once the caller recomposes with new arguments. Country rows depend on both the premium
 * flag and each country's availability, while custom rows have no such gate.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvoro.ogurec.R
import com.belvoro.ogurec.data.Country
import com.belvoro.ogurec.data.CustomServer

/**
 * Country selection is matched by code and custom selection by id. Either may be null, and then no
 * row of that kind shows as selected. Both can be non-null at once, and then two rows carry the
 * selected border.
 */
@Composable
fun ServersScreen(
    countries: List<Country>,
    selectedCountry: String?,
    premium: Boolean,
    customServers: List<CustomServer>,
    selectedCustom: String?,
    onSelectCountry: (Country) -> Unit,
    onSelectCustom: (CustomServer) -> Unit,
    onEditCustom: (CustomServer) -> Unit,
    onAddServer: () -> Unit,
    onScan: () -> Unit,
    onNeedAuth: () -> Unit,
    onClose: () -> Unit,
) = ScreenBackground {
    // Insets padding keeps the title bar and the list clear of system bars and cutouts.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The right slot holds two 36.dp square buttons, QR scan first and then add; they differ
        // only in icon, description and the callback passed to pressable.
        TitleBar(
            title = "Серверы",
            onClose = onClose,
            right = {
                Box(
                    Modifier
                        .size(36.dp)
                        .glass(10.dp, background = 0.08f)
                        .pressable(onClick = onScan),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.QrCodeScanner,
                        contentDescription = "Сканировать QR",
                        tint = brandLime,
                        modifier = Modifier.size(18.dp),
                    )
                }
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .size(36.dp)
                        .glass(10.dp, background = 0.08f)
                        .pressable(onClick = onAddServer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = "Добавить сервер",
                        tint = brandLime,
                        modifier = Modifier.size(18.dp),
                    )
                }
            },
        )
        // Items are emitted in a fixed order, so the premium banner, when present, is always the
        // first entry and the trailing ping hint is always the last.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The banner appears only when premium is false and routes to onNeedAuth, the same
            // callback a non-premium country tap uses.
            if (!premium) item { PremiumBanner(onClick = onNeedAuth) }

            item { SectionTitle("Наши сервера") }
            // Worked cases: premium and available gives an unlocked row that calls
            // onSelectCountry. Non-premium and available gives a locked row whose tap calls
            // onNeedAuth. Unavailable gives a locked row whatever the premium flag is, and
            // CountryRow passes available as the enabled flag to pressable.
            items(countries) { c ->
                CountryRow(
                    country = c,
                    selected = c.code == selectedCountry,
                    locked = !c.available || !premium,
                    onClick = { if (premium) onSelectCountry(c) else onNeedAuth() },
                )
            }
            // The private-server row and the heading for the custom section are emitted in one
            // lazy item, after all country rows.
            item {
                PrivateServerRow()
                SectionTitle("МОИ СЕРВЕРА")
            }
            // Custom configs skip the premium check: a row tap calls onSelectCustom directly, and
            // the gear icon calls onEditCustom for the same server.
            items(customServers) { c ->
                CustomRow(
                    server = c,
                    selected = c.id == selectedCustom,
                    onClick = { onSelectCustom(c) },
                    onEdit = { onEditCustom(c) },
                )
            }
            // This hint is added only while the custom list is empty; it disappears once one
            // server exists.
            if (customServers.isEmpty()) {
                item { Hint("Добавьте свой конфиг по кнопке «+» в верхнем углу — сервер будет доступен бесплатно.") }
            }
            // This note is shown whatever the lists contain.
            item { Hint("Перед каждым подключением пинг автоматически выбирает лучший сервер из доступных.") }
        }
    }
}

@Composable
private fun SectionTitle(text: String) =
    Text(text, color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold)

@Composable
private fun Hint(text: String) =
    Text(text, color = Color.White.copy(alpha = 0.45f), fontSize = 13.sp)

/**
 * The whole banner is one pressable area, so a tap on the icon, the text or the chevron invokes
 * onClick.
 */
@Composable
private fun PremiumBanner(onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .glass(16.dp)
            .limeBorder(16.dp, alpha = 0.4f)
            .pressable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.WorkspacePremium, null, tint = brandLime)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Ручной выбор локаций — в Premium", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Свой сервер можно добавить бесплатно", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        Icon(Icons.Default.ChevronRight, null, tint = Color.White.copy(alpha = 0.4f))
    }
}

/**
 * Here locked only picks the trailing icon. Whether the row reacts to taps depends on
 * country.available, and the redirect for non-premium users comes from the onClick the caller
 * passes.
 */
@Composable
private fun CountryRow(country: Country, selected: Boolean, locked: Boolean, onClick: () -> Unit) {
    // Unavailable countries are drawn at 0.55 opacity. The alpha covers the whole row, including
    // its background, border and image.
    val rowAlpha = if (country.available) 1f else 0.55f
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(rowAlpha)
            .glass(16.dp, background = if (selected) 0.10f else 0.06f)
            .then(if (selected) Modifier.limeBorder(16.dp, 2.dp, 1f) else Modifier)
            .pressable(enabled = country.available, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerImage(ServerAssets.countryImage(country.code), 56.dp, 70.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A country with an empty flag string falls back to the same emoji that custom
                // rows use.
                Text(country.flag.ifEmpty { "🥒" }, fontSize = 17.sp)
                Spacer(Modifier.width(6.dp))
                Text(country.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            // The status text follows availability only, not premium, so a non-premium user sees
            // an available country marked as such next to a lock icon.
            if (country.available) {
                Text("Доступен", color = brandLime, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("Скоро", color = Color(0xFFFF9F0A), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The lock takes priority over the check mark. A selected country for a non-premium user
        // shows the lock, and only the border and background mark the selection.
        if (locked) {
            Icon(Icons.Default.Lock, null, tint = Color.White.copy(alpha = 0.35f))
        } else if (selected) {
            Icon(Icons.Default.CheckCircle, null, Modifier.size(26.dp), tint = brandLime)
        }
    }
}

/**
 * Declared internal rather than private, so it can be used outside this file. It has no locked
 * state, and its pressable gets no enabled argument.
 */
@Composable
internal fun CustomRow(server: CustomServer, selected: Boolean, onClick: () -> Unit, onEdit: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .glass(16.dp, background = if (selected) 0.10f else 0.06f)
            .then(if (selected) Modifier.limeBorder(16.dp, 2.dp, 1f) else Modifier)
            .pressable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image comes from the server's stored icon value through ServerAssets.iconRes, while
        // country rows look theirs up by country code.
        ServerImage(ServerAssets.iconRes(server.icon), 56.dp, 70.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🥒", fontSize = 17.sp)
                Spacer(Modifier.width(6.dp))
                // The name is drawn in monospace at 15.sp, smaller than the 17.sp country name.
                Text(server.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(4.dp))
            Text("Свой конфиг", color = brandLime, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The gear sits in its own pressable Box inside the pressable row, so editing has a
        // separate tap target from selecting.
        Box(Modifier.pressable(onClick = onEdit).padding(4.dp), contentAlignment = Alignment.TopStart) {
            Icon(Icons.Default.Settings, "Настройки", tint = Color.White.copy(alpha = 0.5f))
        }
        // The spacer is added only together with the check mark and keeps it apart from the gear.
        if (selected) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Default.CheckCircle, null, Modifier.size(26.dp), tint = brandLime)
        }
    }
}

/**
 * Takes no parameters and has no click handler. It always renders the same drawable, two
 * single-line texts and a trailing status label, dimmed to 0.85 alpha.
 */
@Composable
private fun PrivateServerRow() {
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(0.85f)
            .glass(16.dp)
            .limeBorder(16.dp, alpha = 0.25f)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerImage(R.drawable.server_private, 56.dp, 70.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Свой приватный сервер",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                "Индивидуальный сервер только для вас",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // Uses the same color and label as the unavailable-country status in CountryRow.
        Text("Скоро", color = Color(0xFFFF9F0A), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
