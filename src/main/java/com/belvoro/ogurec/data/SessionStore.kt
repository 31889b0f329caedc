package com.belvoro.ogurec.data

import android.content.Context

/** Хранение токена сессии и кэшированного состояния подписки в SharedPreferences. */
class SessionStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().apply {
            if (value == null) remove("token") else putString("token", value)
        }.apply()

    /** Последнее известное состояние подписки. */
    var premiumCached: Boolean
        get() = prefs.getBoolean("premium", false)
        set(value) = prefs.edit().putBoolean("premium", value).apply()
}
