package com.belvoro.ogurec.ui

import androidx.compose.runtime.Composer

// Restart lambda that re-invokes the add-server screen with its captured arguments.
class AddServerScreenLambda(
    val isEditing: Boolean,
    val raw: String,
    val name: String,
    val host: String,
    val flag: Boolean,
    val port: String,
    val onNameChange: (String) -> Unit,
    val onHostChange: (String) -> Unit,
    val onPortChange: (String) -> Unit,
    val onBack: () -> Unit,
    val onSave: () -> Unit,
    val onDelete: () -> Unit,
    val onTest: () -> Unit,
    val changed: Int,
    val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Every call replays the values captured at construction, so a restart redraws with those
     * arguments rather than current state; only p0 and p1 come from the caller.
     */
    override fun invoke(p0: Composer, p1: Int) {
        // The stored changed and changed1 pass through as-is alongside p1.
        addServerScreenContent(
            isEditing = isEditing,
            raw = raw,
            name = name,
            host = host,
            flag = flag,
            port = port,
            onNameChange = onNameChange,
            onHostChange = onHostChange,
            onPortChange = onPortChange,
            onBack = onBack,
            onSave = onSave,
            onDelete = onDelete,
            onTest = onTest,
            `$changed` = changed,
            `$changed1` = changed1,
            p0,
            p1
        )
    }
}
