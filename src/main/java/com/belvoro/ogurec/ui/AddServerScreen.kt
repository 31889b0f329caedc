/*
 * Renders the form for adding or editing a user's own server as a stateless view. The name, raw
 * config and chosen icon id come in as parameters, and each edit goes back out through its
 * callback, so the caller owns validation and storage. The save action in the title bar comes from
 * AddServerScreenAction, built from isEditing, raw and onSave. In edit mode the config field is
 * read-only and a delete row is added; the QR row and the icon picker show in both modes. The icon
 * picker walks ServerAssets.icons, marks the selected id, and sends a free user who taps a premium
 * icon to the account screen.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Форма своего сервера: название, конфиг (vless:// или JSON), иконка. При редактировании конфиг
 * только показывается — сохраняются имя и иконка.
 */
@Composable
fun AddServerScreen(
    isEditing: Boolean,
    name: String,
    raw: String,
    icon: String,
    premium: Boolean,
    error: String?,
    onNameChange: (String) -> Unit,
    onRawChange: (String) -> Unit,
    onIconChange: (String) -> Unit,
    onOpenAccount: () -> Unit,
    onScan: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
) = ScreenBackground {
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The right slot gets TitleBar's RowScope, and AddServerScreenAction's result is invoked
        // with that scope through this.
        TitleBar(
            title = if (isEditing) "Сервер" else "Новый сервер",
            onClose = onBack,
            right = { AddServerScreenAction(isEditing, raw, onSave)(this) },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название") },
                singleLine = true,
            )
            // isError follows only whether an error string is present, so any error passed in
            // colours this field. In edit mode readOnly stops onRawChange from firing. The field
            // grows from 3 to 8 lines and then scrolls inside itself.
            OutlinedTextField(
                value = raw,
                onValueChange = onRawChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("vless:// ссылка или JSON") },
                readOnly = isEditing,
                isError = error != null,
                minLines = 3,
                maxLines = 8,
            )
            // The error text sits directly under the config field it most often refers to.
            if (error != null) Text(error, color = Color(0xFFE0553C), fontSize = 13.sp)
            ActionRow(Icons.Outlined.QrCodeScanner, "Сканировать QR", brandLime, Color.White, onScan)
            Text("Иконка", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The row scrolls sideways, so the picker fits however many icons ServerAssets.icons
            // holds.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ServerAssets.icons.forEach { asset ->
                    // A premium icon is locked for a free user and leads to the account screen.
                    val locked = asset.premium && !premium
                    // The content description is the raw asset id, which ServersTest taps by, for
                    // example "icon_anime". Only the icon whose id equals icon gets the 2dp
                    // full-alpha lime border. That border is applied before padding, so it leaves
                    // a 4dp gap around the image.
                    Box(
                        Modifier
                            .semantics { contentDescription = asset.id }
                            .then(if (asset.id == icon) Modifier.limeBorder(12.dp, 2.dp, 1f) else Modifier)
                            .pressable { if (locked) onOpenAccount() else onIconChange(asset.id) }
                            .padding(4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The lock is drawn over the centre of the 48dp picture. A locked icon
                        // still takes taps, but they go to onOpenAccount instead of onIconChange.
                        ServerImage(asset.res, 48.dp, 48.dp)
                        if (locked) Icon(Icons.Filled.Lock, null, Modifier.size(20.dp), tint = Color.White)
                    }
                }
            }
            // Delete appears only when editing, because a new server has nothing stored to remove
            // yet.
            if (isEditing) {
                ActionRow(Icons.Filled.Delete, "Удалить сервер", Color(0xFFE0553C), Color(0xFFE0553C), onDelete)
            }
        }
    }
}

/** A glass row with an icon and a label, for the form's actions. */
@Composable
private fun ActionRow(icon: ImageVector, text: String, iconTint: Color, textColor: Color, onClick: () -> Unit) {
    // pressable follows glass's clip, so the ripple keeps the 14dp rounded corners. padding comes
    // last, so the whole row, padding included, takes the tap.
    Row(
        Modifier.fillMaxWidth().glass(14.dp).pressable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = iconTint)
        Spacer(Modifier.width(12.dp))
        Text(text, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
