/*
 * Pairs an icon id with its drawable and its premium flag.
 */
package com.belvoro.ogurec.ui

import androidx.annotation.DrawableRes

data class ServerIconAsset(val id: String, @param:DrawableRes val res: Int, val premium: Boolean)
