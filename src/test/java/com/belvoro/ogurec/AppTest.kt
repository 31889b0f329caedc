/*
 * Checks that the app starts on the home screen, and that a crash shows a report at the next start
 * which "Закрыть" dismisses and deletes.
 */
package com.belvoro.ogurec

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvoro.ogurec.data.CrashLog
import kotlin.concurrent.thread
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val standIns = StandIns(compose)

    @Test fun startShowsHomeScreen() {
        standIns.launch()
        compose.onNodeWithText("Дикий огурец").assertIsDisplayed()
        compose.onNodeWithText("Нет сервера").assertIsDisplayed()
    }

    @Test fun crashIsShownAtNextStartAndClosedClearsIt() {
        // BelvoroApp installed CrashLog's handler; an uncaught crash on a thread reaches it.
        thread { throw IllegalStateException("boom") }.join()
        // join has already waited for the throwing thread to end, so the crash happens before
        // launch reads it.
        standIns.launch()
        compose.onNodeWithText("Приложение падало").assertIsDisplayed()
        compose.onNodeWithText("boom", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Приложение падало").assertDoesNotExist()
        // Closing the report also removes the stored crash, so CrashLog.read() returns null and
        // the report will not show again.
        assertNull(CrashLog.read())
    }
}
