package com.belvoro.ogurec.data

/** Адреса бэкенда и идентификатор клиента Google. */
object AppConfig {
    /**
     * This is the base URL for the default BackendClient that AuthManager builds. The system
     * property `belvoro.backend` points it elsewhere (the backend stand-in, for runs and tests).
     */
    val BACKEND_BASE: String get() = System.getProperty("belvoro.backend") ?: "https://backend.example"
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID"
}
