/*
 * Keeps only the most recent crash report in a file under the app's files directory. init has to
 * run first, because until it does record does nothing and read returns null. After init, an
 * uncaught exception is written to the file before it reaches the earlier handler. read and clear
 * let the app show or drop the saved report later.
 */
package com.belvoro.ogurec.data

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

object CrashLog {
    private const val FILE = "last_crash.txt"
    private var file: File? = null

    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, FILE)
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Record the crash, then hand it on to the previously installed handler
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            record("uncaught[${thread.name}]", e)
            prev?.uncaughtException(thread, e)
        }
    }

    @Synchronized
    fun record(tag: String, t: Throwable) {
        // Before init runs, nothing is recorded.
        val f = file ?: return
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        try {
            // writeText overwrites the file, so each record replaces the last one. Write errors
            // are swallowed so that recording can't throw inside the crash handler.
            f.writeText("=== $tag ===\n${t.javaClass.name}: ${t.message}\n\n$sw")
        } catch (_: Throwable) { }
    }

    fun read(): String? {
        val f = file ?: return null
        if (!f.exists()) return null
        // A read failure returns null, the same as when there is no file.
        return try { f.readText() } catch (_: Throwable) { null }
    }

    fun clear() {
        try { file?.delete() } catch (_: Throwable) { }
    }
}
