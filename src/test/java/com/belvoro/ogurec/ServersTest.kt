/*
 * Exercises custom servers through the UI and through CustomServerStore. It covers a bad and then
 * a good config, the premium icon lock, editing and deleting, the chosen server surviving a
 * restart, QR scanning, and VlessParser's rules. store uses the same application context the app
 * reads, so tests can seed servers before launch and check afterwards what the UI saved.
 * store.list() is asserted in insertion order.
 */
package com.belvoro.ogurec

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.belvoro.ogurec.data.CustomServerStore
import com.belvoro.ogurec.vpn.VlessParser
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val standIns = StandIns(compose)
    private val store = CustomServerStore(ApplicationProvider.getApplicationContext<Application>())

    /**
     * This taps the no-server entry to reach the server list, then taps its add button to open an
     * empty form.
     */
    private fun openAddForm() {
        compose.onNodeWithText("Нет доступного сервера").performClick()
        compose.onNodeWithContentDescription("Добавить сервер").performClick()
    }

    /** Scrolls the Servers list to a row and taps it. */
    private fun row(text: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { compose.onNodeWithText(text) }

    @Test fun addsAServerAndKeepsTheFormOnABadConfig() {
        standIns.launch()
        openAddForm()
        compose.onNodeWithText("vless:// ссылка или JSON").performTextInput("vless://nobody")
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Некорректная vless:// ссылка").assertExists()

        compose.onNodeWithText("Название").performTextInput("Дача")
        compose.onNodeWithText("vless:// ссылка или JSON").performTextReplacement(LINK)
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Дача").assertExists()
        compose.onNodeWithText("Нет сервера").assertDoesNotExist()

        // An empty name is stored as «Свой сервер»; a JSON config with outbounds is accepted.
        compose.onNodeWithText("Дача").performClick()
        compose.onNodeWithContentDescription("Добавить сервер").performClick()
        compose.onNodeWithText("vless:// ссылка или JSON")
            .performTextInput("""{"outbounds":[{"type":"vless","server":"j.example.org","server_port":443}]}""")
        compose.onNodeWithText("Добавить").performClick()
        // A blank name is saved as "Свой сервер", and a JSON config with an outbounds array is
        // accepted as it is. The list keeps "Дача" first.
        compose.onNodeWithText("Свой сервер").assertExists()
        assertEquals(listOf("Дача", "Свой сервер"), store.list().map { it.name })
    }

    @Test fun premiumIconSendsAFreeUserToTheAccount() {
        standIns.launch()
        openAddForm()
        // "icon_anime" is a premium icon, so a free user's tap opens the account screen instead of
        // selecting it.
        compose.onNodeWithContentDescription("icon_anime").performClick()
        compose.onNodeWithText("Войти через Google").assertExists()
    }

    @Test fun editsAndDeletesAServer() {
        store.add("Первый", LINK)
        store.add("Второй", LINK, "icon_sad")
        standIns.launch()
        compose.onNodeWithText("Первый").performClick()
        // Tapping a row chooses that server and returns home, where its name replaces "Первый".
        // Tapping the name again reopens the list.
        row("Второй").performClick() // choose it
        compose.onNodeWithText("Второй").performClick()
        row("Второй")
        // Index 1 is the settings button of the second row, "Второй".
        compose.onAllNodesWithContentDescription("Настройки")[1].performClick()
        // In edit mode the name field shows the current name, which is why it is found by
        // "Второй".
        compose.onNodeWithText("Второй").performTextReplacement("Работа")
        compose.onNodeWithContentDescription("icon_self").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        // Saving changes the name and icon in place, at the same list position.
        assertEquals("Работа" to "icon_self", store.list()[1].let { it.name to it.icon })

        row("Работа")
        compose.onAllNodesWithContentDescription("Настройки")[1].performClick()
        // Deletion happens from the edit form, and the store drops only that entry.
        compose.onNodeWithText("Удалить сервер").performClick()
        assertEquals(listOf("Первый"), store.list().map { it.name })
        compose.onNodeWithText("Работа").assertDoesNotExist()
        // The removed choice falls back to the remaining server.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Первый").assertExists()
    }

    /**
     * The second launch restarts the app, and the home screen must show the saved choice rather
     * than the first server.
     */
    @Test fun choiceSurvivesARestart() {
        store.add("Первый", LINK)
        store.add("Второй", LINK)
        standIns.launch()
        compose.onNodeWithText("Первый").performClick()
        row("Второй").performClick()
        compose.onNodeWithText("Второй").assertExists()
        standIns.launch()
        compose.onNodeWithText("Второй").assertExists()
        compose.onNodeWithText("Первый").assertDoesNotExist()
    }

    @Test fun scanOpensTheFormWithTheScannedConfigAndCancelChangesNothing() {
        standIns.launch()
        // "📷" starts the scanner. A cancelled scan returns to the home screen with nothing
        // changed.
        compose.onNodeWithText("📷").performClick()
        standIns.answer(Activity.RESULT_CANCELED)
        compose.onNodeWithText("Дикий огурец").assertExists()

        compose.onNodeWithText("📷").performClick()
        // The scanned text comes back in the result extra and fills the form's config field.
        standIns.answer(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, LINK))
        compose.onNodeWithText(LINK).assertExists()
        compose.onNodeWithText("Добавить").performClick()
        // single() also asserts that exactly one server was stored.
        assertEquals(LINK, store.list().single().raw)
    }

    @Test fun vlessParserRules() {
        fun out(raw: String) = VlessParser.toOutbounds(raw).getJSONObject(0)
        // With reality, server_name comes from sni and the public key comes from pbk.
        val reality = out(LINK).getJSONObject("tls")
        assertEquals("www.microsoft.com", reality.getString("server_name"))
        assertEquals("key", reality.getJSONObject("reality").getString("public_key"))
        // With plain tls, server_name falls back to the host, and no reality block is added.
        // Without security there is no tls block at all.
        val tls = out("vless://id@h.example.org:443?security=tls").getJSONObject("tls")
        assertEquals("h.example.org", tls.getString("server_name"))
        assertFalse(tls.has("reality"))
        assertFalse(out("vless://id@h.example.org:443").has("tls"))

        fun error(raw: String) = runCatching { VlessParser.toOutbounds(raw) }.exceptionOrNull()
        // A link without a port fails with the port message, and JSON without outbounds fails with
        // its own message. A JSON array such as "[1]" is still reported as a ParseException.
        assertEquals("Некорректный порт", error("vless://id@h.example.org")?.message)
        assertEquals("В конфиге нет outbounds", error("""{"inbounds":[]}""")?.message)
        assertTrue(error("[1]") is VlessParser.ParseException)
    }
}
