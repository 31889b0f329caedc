/*
 * Renders a bold text action for a title bar, labelled by edit mode, shown highlighted and passed
 * as enabled only when raw has non-blank text or an entry is being edited.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AddServerScreenAction(
    val isEditing: Boolean,
    val raw: String,
    val onSave: () -> Unit
) {
    @Composable
    operator fun invoke(titleBar: RowScope) {
        // One condition drives both the colour and the flag given to pressable, so blank raw while
        // not editing shows white at 30% alpha.
        Text(
            text = if (isEditing) "Сохранить" else "Добавить",
            color = if (raw.isNotBlank() || isEditing) brandLime else Color.White.copy(alpha = 0.3f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.pressable(raw.isNotBlank() || isEditing, onSave).padding(horizontal = 4.dp)
        )
    }
}
