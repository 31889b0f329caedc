/*
 * Holds one plan's display text, image and features, visible only inside this file.
 */
package com.belvoro.ogurec.ui

import androidx.annotation.DrawableRes

private data class Plan(
    val id: String,
    val title: String,
    val price: String,
    val tagline: String,
    @param:DrawableRes val image: Int,
    val features: List<String>,
)
