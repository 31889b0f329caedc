/*
 * Maps server country codes and icon ids to bundled drawables. iconRes returns icon_self for a
 * null or unknown id. countryImage ignores case, so "DE" gives server_germany, and any other code
 * gives server_custom.
 */
package com.belvoro.ogurec.ui

import androidx.annotation.DrawableRes
import com.belvoro.ogurec.R

/** Bundled server images and icons. */
object ServerAssets {

    /**
     * Matches the only entry not marked premium, which is also the iconRes fallback.
     */
    const val DEFAULT_ICON = "icon_self"

    val icons: List<ServerIconAsset> = listOf(
        ServerIconAsset("icon_self",      R.drawable.icon_self,      premium = false),
        ServerIconAsset("icon_funny",     R.drawable.icon_funny,     premium = true),
        ServerIconAsset("icon_blush",     R.drawable.icon_blush,     premium = true),
        ServerIconAsset("icon_sad",       R.drawable.icon_sad,       premium = true),
        ServerIconAsset("icon_surprised", R.drawable.icon_surprised, premium = true),
        ServerIconAsset("icon_anime",     R.drawable.icon_anime,     premium = true),
    )

    @DrawableRes
    fun countryImage(code: String): Int = when (code.lowercase()) {
        "de"   -> R.drawable.server_germany
        "gl"   -> R.drawable.server_greenland
        "lt"   -> R.drawable.server_lithuania
        "ru"   -> R.drawable.server_russia
        else   -> R.drawable.server_custom
    }

    @DrawableRes
    fun iconRes(id: String?): Int = icons.firstOrNull { it.id == id }?.res ?: R.drawable.icon_self
}
