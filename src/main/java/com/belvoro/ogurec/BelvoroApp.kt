package com.belvoro.ogurec

import android.app.Application
import com.belvoro.ogurec.data.CrashLog

/** Подключает [CrashLog] до запуска первого экрана. */
class BelvoroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so every screen starts with CrashLog ready.
        CrashLog.init(this)
    }
}
