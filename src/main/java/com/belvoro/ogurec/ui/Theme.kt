/*
 * Defines the brand colours and a dark Material 3 scheme built from them. BelvoroTheme applies
 * that scheme to its content. The background uses the darker BgBottom, while surfaces use BgTop.
 */
package com.belvoro.ogurec.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** App palette: dark background, lime accent. */
val brandLime = Color(0xFF9EDB2E)
val brandGreen = Color(0xFF388C1F)
val BgTop = Color(0xFF12210D)
val BgBottom = Color(0xFF050805)

private val BelvoroColors = darkColorScheme(
    primary = brandLime,
    onPrimary = Color(0xFF0D1F0A),
    secondary = brandGreen,
    background = BgBottom,
    onBackground = Color.White,
    surface = BgTop,
    onSurface = Color.White,
    error = Color(0xFFE0553C),
)

@Composable
fun BelvoroTheme(content: @Composable () -> Unit) {
    // A fixed dark scheme is passed, whatever the system theme is.
    MaterialTheme(colorScheme = BelvoroColors, content = content)
}
