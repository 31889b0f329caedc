/*
 * Holds the shared look of the screens: a gradient backdrop, a title bar with a back button and a
 * slot for actions, a round icon button, a cropped server picture, segmented tabs, and three
 * Modifier helpers. Screens wrap their content in ScreenBackground, put a TitleBar at the top, and
 * chain glass, limeBorder and pressable onto their modifiers. Modifier order matters here. clip
 * comes before background and pressable so the fill and the ripple are rounded, and padding comes
 * after pressable so the padded area is clickable too.
 */
package com.belvoro.ogurec.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's dark gradient behind every screen. */
@Composable
fun ScreenBackground(content: @Composable () -> Unit) {
    // The gradient fills the whole box, and content is drawn on top at whatever size it asks for.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(BgTop, BgBottom)))) {
        content()
    }
}

/** A screen's title bar: back button, title, and the screen's own actions on the right. */
@Composable
fun TitleBar(title: String, onClose: () -> Unit, right: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RoundedCornerShape(50) means 50 percent, which makes a circle on this 40dp square. Tests
        // find the back button by its "Назад" description.
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(50)).pressable(onClick = onClose), contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
        }
        // weight(1f) gives the title all the remaining width, which pushes the right-hand actions
        // to the end of the row.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        // right runs in this Row's scope, so the actions can use weight or align themselves.
        right()
    }
}

/** A round glass button holding a small icon or emoji. */
@Composable
fun PillIconButton(content: @Composable () -> Unit, onClick: () -> Unit) {
    // This is the same circular 40dp tap target as the back button, with a faint white fill behind
    // the content.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.08f)).pressable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * ContentScale.Crop fills the exact width by height, cutting off overflow before the corners are
 * rounded. The image has a null content description, so callers that need it to be findable add
 * semantics themselves, as AddServerScreen does with the asset id.
 */
@Composable
fun ServerImage(@DrawableRes res: Int, width: Dp, height: Dp, corner: Dp = 12.dp) {
    Image(
        painterResource(res), null,
        Modifier.size(width, height).clip(RoundedCornerShape(corner)),
        contentScale = ContentScale.Crop,
    )
}

/** Tabs in one glass pill; the selected one is lime. */
@Composable
fun SegmentedTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Each tab takes weight(1f), so n labels share the width equally. selected is compared by
    // index, so a value outside 0 until labels.size highlights no tab.
    Row(Modifier.fillMaxWidth().glass(12.dp).padding(4.dp)) {
        labels.forEachIndexed { i, label ->
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (i == selected) brandLime else Color.Transparent)
                    .pressable { onSelect(i) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    color = if (i == selected) Color.Black else Color.White.copy(alpha = 0.7f),
                )
            }
        }
    }
}

/** Translucent white fill with rounded corners; [background] is the fill's alpha. */
fun Modifier.glass(cornerRadius: Dp, background: Float = 0.06f): Modifier =
    clip(RoundedCornerShape(cornerRadius)).background(Color.White.copy(alpha = background))

/**
 * The border is drawn in the shape but does not clip the content. By default it is 1dp at 0.3
 * alpha, and AddServerScreen raises it to 2dp at full alpha for the selected icon.
 */
fun Modifier.limeBorder(cornerRadius: Dp, width: Dp = 1.dp, alpha: Float = 0.3f): Modifier =
    border(width, brandLime.copy(alpha = alpha), RoundedCornerShape(cornerRadius))

/**
 * This thin wrapper over clickable gives tap targets one entry point. With enabled = false, taps
 * are ignored but the look does not change.
 */
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(enabled = enabled, onClick = onClick)
