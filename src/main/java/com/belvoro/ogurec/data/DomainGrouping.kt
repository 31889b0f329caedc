package com.belvoro.ogurec.data

/**
 * Группировка доменов в домен-«родитель»: e.g. www.ozon.ru, a.ozon.ru,
 * api.ozon.ru → «ozon.ru». Используем простой эвристический список
 * двухуровневых суффиксов, для которых базовый домен берётся из трёх частей.
 */
object DomainGrouping {
    private val twoLevel: Set<String> = setOf(
        "co.uk", "org.uk", "ac.uk", "gov.uk", "com.au", "net.au", "org.au", "co.jp",
        "co.nz", "com.br", "com.tr", "com.cn", "com.ru", "msk.ru", "spb.ru",
    )

    /** Возвращает базовый домен для хоста. */
    fun base(host: String): String {
        val h = host.lowercase().trim('.').split('.').filter { it.isNotEmpty() }
        if (h.size < 2) return host.lowercase().trim('.')
        val lastTwo = h.takeLast(2).joinToString(".")
        return if (lastTwo in twoLevel && h.size >= 3) h.takeLast(3).joinToString(".")
        else lastTwo
    }
}
