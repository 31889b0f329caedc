/*
 * Draws one custom server row of a lazy list by index, marking it selected when its id equals
 * selectedCustom and giving CustomRow select and edit callbacks bound to that server.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvoro.ogurec.data.CustomServer

internal class ServersScreenItemContent(
    private val items: List<CustomServer>,
    private val selectedCustom: String?,
    private val onSelectCustom: (CustomServer) -> Unit,
    private val onEditCustom: (CustomServer) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the list's item count must match items.size.
        val item = items[index]
        // Callbacks are kept across recompositions until the handler or the server changes.
        val onSelect = remember(onSelectCustom, item) { { onSelectCustom(item) } }
        val onEdit = remember(onEditCustom, item) { { onEditCustom(item) } }
        CustomRow(
            server = item,
            selected = selectedCustom == item.id,
            onClick = onSelect,
            onEdit = onEdit,
        )
    }
}
