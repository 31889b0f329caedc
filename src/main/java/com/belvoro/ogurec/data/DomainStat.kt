package com.belvoro.ogurec.data

/** Статистика по одному базовому домену (например, «ozon.ru») со списком его сабдоменов. */
data class DomainStat(
    val base: String,
    val count: Int,
    val lastSeen: Long,
    val subdomains: List<SubStat>,
)
