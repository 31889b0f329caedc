package com.belvoro.ogurec.data

/** Ответ бэкенда на вход: токен сессии и статус премиума. */
data class AuthResult(val token: String, val isPremium: Boolean)
