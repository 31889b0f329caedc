package com.belvoro.ogurec.data

/** Адреса бэкенда и идентификатор клиента Google. */
object AppConfig {
    /**
     * This is the base URL for the default BackendClient that AuthManager builds.
     */
    const val BACKEND_BASE = "https://backend.example"
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID"
}
