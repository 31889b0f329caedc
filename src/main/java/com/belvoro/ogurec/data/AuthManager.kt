package com.belvoro.ogurec.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI-обёртка над [BackendClient] + сессией. Держит флаги входа/премиума как
 * [StateFlow], чтобы Compose-экран просто на них подписывался.
 */
class AuthManager(context: Context, private val client: BackendClient = BackendClient(AppConfig.BACKEND_BASE)) {

    private val session = SessionStore(context)

    private val _signedIn = MutableStateFlow(session.token != null)
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()

    private val _premium = MutableStateFlow(session.premiumCached)
    val premium: StateFlow<Boolean> = _premium.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    fun token(): String? = session.token

    /** idToken Google → вход на бэкенде. Бросает исключение, если не удалось. */
    suspend fun signInWithGoogle(idToken: String) {
        _busy.value = true
        try {
            val result = client.authGoogle(idToken)
            // Stored before signedIn turns true, so collectors that see true already get a token
            // from token().
            session.token = result.token
            _signedIn.value = true
            setPremium(result.isPremium)
        } finally {
            // busy is cleared even when authGoogle throws, and the exception still reaches the
            // caller.
            _busy.value = false
        }
    }

    /** Перепроверить премиум на бэкенде. Тихо игнорирует сетевые ошибки. */
    suspend fun refresh() {
        val token = session.token ?: return
        try {
            setPremium(client.me(token))
        } catch (e: ApiException) {
            // Only a 401 ends the session. Other backend errors keep the cached premium flag.
            if (e.code == 401) signOut()          // токен протух — выходим
        } catch (_: Exception) {
            // офлайн — остаёмся с кэшем
        }
    }

    /** Активировать промокод и обновить статус премиума. */
    suspend fun redeem(code: String) {
        // Throws before busy is raised, so busy stays false when there is no session.
        val token = session.token ?: throw ApiException(401, "Сначала войдите")
        _busy.value = true
        try {
            setPremium(client.redeem(code, token))
        } finally {
            _busy.value = false
        }
    }

    fun signOut() {
        session.token = null
        _signedIn.value = false
        setPremium(false)
    }

    /**
     * Single path for premium changes, keeping the session cache and the flow equal.
     */
    private fun setPremium(value: Boolean) {
        session.premiumCached = value
        _premium.value = value
    }
}
