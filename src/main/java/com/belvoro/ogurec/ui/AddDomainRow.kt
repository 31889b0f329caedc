/*
 * Renders a lazy-list row with a single-line text field bound to the caller-owned newDomain state,
 * next to a square add button. Pressing the button hands the current text and this row's fixed
 * mode to onAddDomain, then empties the field. The row keeps no state of its own, so the caller
 * can read or reset the typed text.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvoro.ogurec.data.TrafficMode

/**
 * Implements the composable item-content function type, so an instance can be passed directly as
 * lazy-list item content; the scope argument is never used.
 */
internal class AddDomainRow(
    private val onAddDomain: (String, TrafficMode) -> Unit,
    private val mode: TrafficMode,
    private val newDomain: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Modifier.weight(1f) comes from the surrounding Row scope and lets the field take all
            // width left after the 8dp spacer and the 52dp button.
            OutlinedTextField(
                value = newDomain.value,
                onValueChange = { newDomain.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Добавить домен") },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(brandLime)
                    .pressable {
                        // Empty or whitespace-only input is ignored. Other text is passed exactly
                        // as typed, without trimming, so " a.com " reaches onAddDomain with its
                        // spaces.
                        if (newDomain.value.isNotBlank()) {
                            onAddDomain(newDomain.value, mode)
                            // The field is cleared only after the callback, so onAddDomain always
                            // receives the text before the reset.
                            newDomain.value = ""
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Add, contentDescription = "Добавить", tint = Color.Black)
            }
        }
    }
}
