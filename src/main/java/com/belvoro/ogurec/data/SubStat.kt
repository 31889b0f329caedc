package com.belvoro.ogurec.data

/** Один сабдомен внутри базового домена. */
data class SubStat(
    val name: String,
    val count: Int,
    val lastSeen: Long,
)
