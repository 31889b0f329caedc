/*
 * Robolectric tests of the traffic screen and its helpers. Two UI tests first connect through a
 * custom server (the VPN consent answered, the service run with the app's intents), then drive the
 * domain list, the apply step that restarts the service with a new config, and the analytics view
 * fed by connections opened on the running engine. The last test checks TrafficStore.normalize,
 * covered and DomainGrouping.base without UI.
 */
package com.belvoro.ogurec

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.belvoro.ogurec.data.CustomServerStore
import com.belvoro.ogurec.data.DomainGrouping
import com.belvoro.ogurec.data.TrafficMode
import com.belvoro.ogurec.data.TrafficStore
import io.nekohasekai.libbox.Libbox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrafficTest {
    /**
     * The lower order makes the compose rule the outer one, so StandIns starts inside it and
     * closes the activity and service before the compose rule ends.
     */
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val standIns = StandIns(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Every UI test starts here: it leaves the service running and the traffic screen open, which
     * the engine and service steps below need.
     */
    private fun connectAndOpenTraffic() {
        CustomServerStore(app).add("Мой", LINK)
        standIns.launch()
        compose.toggle().performClick()
        standIns.answer(Activity.RESULT_OK)
        standIns.runService()
        compose.onNodeWithText("Подключено").assertExists()
        compose.onNodeWithText("📊").performClick()
    }

    /**
     * Rows are compared by this vertical offset; a smaller value is higher on screen, so it shows
     * the sort order.
     */
    private fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test fun domainListsByModeAndApplyReconnectsWithTheNewConfig() {
        connectAndOpenTraffic()
        compose.onNodeWithText("Исключения").performClick()
        // A single-label host is refused by normalize, so the list stays empty.
        compose.onNodeWithText("Добавить домен").performTextInput("localhost")
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.onNodeWithText("Список пуст").assertExists()
        compose.onNodeWithText("Добавить домен").performTextInput("https://www.Example.com/path")
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.onNodeWithText("example.com").assertExists()
        assertEquals(TrafficMode.EXCLUDE, TrafficStore(app).mode)

        compose.onNodeWithText("Применить").performClick()
        // The stop, then the start with the new config.
        val config = JSONObject(standIns.runService().getStringExtra("config")!!)
        // The assertions expect the excluded domain in the second route rule, sent to "direct" by
        // suffix, so subdomains go direct too.
        val rule = config.getJSONObject("route").getJSONArray("rules").getJSONObject(1)
        assertEquals("direct", rule.getString("outbound"))
        assertEquals("example.com", rule.getJSONArray("domain_suffix").getString(0))

        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Список пуст").assertExists()
        assertTrue(TrafficStore(app).excludeDomains.isEmpty())
    }

    @Test fun analyticsCountsGroupsSortsClearsAndAddsToTheList() {
        connectAndOpenTraffic()
        compose.onNodeWithText("Исключения").performClick()
        compose.onNodeWithText("Аналитика").performClick()
        // Retries until the switch has attached a client that asks for connections; before that
        // openConnection returns false and no client is told of it.
        compose.onNode(isToggleable()).performClick()
        val engine = Libbox.service!!
        compose.waitUntil(5_000) { engine.openConnection("1", "a.example.com") }
        // The pauses give each domain a distinct time, so the date order is fixed: bbc.co.uk is
        // opened last.
        Thread.sleep(5)
        engine.openConnection("2", "b.example.com")
        engine.openConnection("2", "b.example.com")
        Thread.sleep(5)
        engine.openConnection("3", "news.bbc.co.uk")
        compose.waitForText("bbc.co.uk")
        // For example.com, ids 1 and 2 (the repeated id 2 counted once) give 2 requests, and a.
        // and b. give 2 subdomains.
        compose.onNodeWithText("2 запр. · 2 поддом.").assertExists()
        assertTrue(y("example.com") < y("bbc.co.uk"))
        compose.onNodeWithText("по дате").performClick()
        assertTrue(y("bbc.co.uk") < y("example.com"))
        compose.onNodeWithText("по частоте").performClick()
        assertTrue(y("example.com") < y("bbc.co.uk"))

        // Each row has its own button, so the match is limited to the example.com row; after
        // adding, the row offers "Убрать" instead.
        compose.onNode(hasContentDescription("Добавить") and hasAnyAncestor(hasText("example.com"))).performClick()
        assertEquals(listOf("example.com"), TrafficStore(app).excludeDomains)
        compose.onNode(hasContentDescription("Убрать") and hasAnyAncestor(hasText("example.com"))).assertExists()

        compose.onNodeWithContentDescription("Очистить").performClick()
        compose.onAllNodesWithText("bbc.co.uk").assertCountEquals(0)
    }

    @Test fun normalizeCoveredAndGroupingRules() {
        assertEquals("example.com", TrafficStore.normalize(" HTTPS://www.Example.com:8443/a?b "))
        assertNull(TrafficStore.normalize("localhost"))
        assertNull(TrafficStore.normalize("bad host.com"))
        val store = TrafficStore(app)
        store.addDomain("x.com", TrafficMode.EXCLUDE)
        // Coverage matches whole labels of the suffix and only within the given mode.
        assertTrue(store.covered("api.x.com", TrafficMode.EXCLUDE))
        assertFalse(store.covered("notx.com", TrafficMode.EXCLUDE))
        assertFalse(store.covered("api.x.com", TrafficMode.INCLUDE))

        // A trailing dot and case are dropped; for co.uk-style endings three labels are kept, and
        // a host of two labels or fewer stays whole.
        assertEquals("example.com", DomainGrouping.base("a.b.Example.com."))
        assertEquals("bbc.co.uk", DomainGrouping.base("news.bbc.co.uk"))
        assertEquals("co.uk", DomainGrouping.base("co.uk"))
        assertEquals("localhost", DomainGrouping.base("localhost"))
    }
}
