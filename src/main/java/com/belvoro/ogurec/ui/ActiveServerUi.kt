package com.belvoro.ogurec.ui

/** Display data for the active server. */
data class ActiveServerUi(
    val imageRes: Int,
    val flag: String,
    val name: String,
    val isCustom: Boolean,
)
