/*
 * Holds one country entry parsed from the backend's server list.
 */
package com.belvoro.ogurec.data

data class Country(
    val code: String,
    val name: String,
    val flag: String,
    val available: Boolean,
)
