/*
 * Keeps the backend country list in a StateFlow that load refreshes. It also asks the backend for
 * a vless link, using the token from AuthManager.
 */
package com.belvoro.ogurec.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException

/**
 * Репозиторий серверов.
 */
class ServerRepository(private val client: BackendClient, private val auth: AuthManager) {

    /**
     * Only this class writes here. Outside code reads through countries, which starts empty.
     */
    private val _countries = MutableStateFlow<List<Country>>(emptyList())
    val countries: StateFlow<List<Country>> = _countries.asStateFlow()

    /** Обновляет список стран с бэкенда; ошибки загрузки игнорируются. */
    suspend fun load() {
        // If the call fails, the previous value stays, so collectors keep the last successful
        // list.
        runCatching { client.servers() }.onSuccess { _countries.value = it }
    }

    /** Запрашивает у бэкенда vless-ссылку для страны. */
    @Throws(ApiException::class, JSONException::class)
    suspend fun connectVless(country: String): String =
        client.connect(country, auth.token() ?: throw ApiException(401, "Войдите через Google"))
}
