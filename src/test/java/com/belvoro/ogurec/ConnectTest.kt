/*
 * Tests the connection path. The toggle goes through VPN consent, runs the service and shows the
 * server. Refused consent or a missing server gives an error, and an engine that rejects its
 * config ends in Error. SingBoxConfig's routing is also checked for each traffic mode. LINK is a
 * reality vless link that other tests in the package reuse.
 */
package com.belvoro.ogurec

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvoro.ogurec.data.CustomServerStore
import com.belvoro.ogurec.data.TrafficMode
import com.belvoro.ogurec.data.TrafficStore
import com.belvoro.ogurec.vpn.BelvoroVpnService
import com.belvoro.ogurec.vpn.ConnectionState
import com.belvoro.ogurec.vpn.SingBoxConfig
import com.belvoro.ogurec.vpn.VpnController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/**
 * This top-level const is shared across the test package. The host, the port and the sni value are
 * what the assertions look for.
 */
const val LINK = "vless://11111111-2222-3333-4444-555555555555@vpn.example.org:8443" +
    "?security=reality&sni=www.microsoft.com&pbk=key&sid=ab#mine"

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val standIns = StandIns(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun connectsThroughConsentAndDisconnects() {
        CustomServerStore(app).add("Мой", LINK)
        // A non-null prepare result makes consent necessary, so the test must answer the consent
        // activity before the service is run.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        standIns.launch()
        compose.onNodeWithText("Мой").assertExists()

        compose.toggle().performClick()
        standIns.answer(Activity.RESULT_OK)
        // The service runs only when the test calls runService, after consent has been granted.
        standIns.runService()
        compose.onNodeWithText("Подключено").assertExists()
        compose.onNodeWithText("vpn.example.org:8443").assertExists()
        compose.onNodeWithText("www.microsoft.com").assertExists()

        // A second tap on the active toggle stops the tunnel, and the service has to run again to
        // handle the stop.
        compose.toggle().performClick()
        standIns.runService()
        compose.onNodeWithText("Отключено").assertExists()
    }

    /**
     * With no server, the toggle shows "Выберите сервер" before any consent is asked. The second
     * launch then repeats the flow with a server but refuses consent.
     */
    @Test fun refusedConsentAndNoServerShowErrors() {
        standIns.launch()
        compose.toggle().performClick()
        compose.onNodeWithText("Выберите сервер").assertExists()

        CustomServerStore(app).add("Мой", LINK)
        ShadowVpnService.setPrepareResult(Intent("consent"))
        standIns.launch()
        compose.toggle().performClick()
        standIns.answer(Activity.RESULT_CANCELED)
        compose.onNodeWithText("Разрешение VPN не выдано").assertExists()
        // A refused consent leaves the controller at Disconnected, not Error.
        assertEquals(ConnectionState.Disconnected, VpnController.state.value)
    }

    @Test fun engineRefusingTheConfigIsAnError() {
        val intent = Intent(app, BelvoroVpnService::class.java)
            .putExtra("config", "{not json")
        // This starts the service directly, without the UI, with a config the engine cannot parse.
        Robolectric.buildService(BelvoroVpnService::class.java, intent).create().startCommand(0, 0)
        assertTrue(VpnController.state.value is ConnectionState.Error)
    }

    /**
     * Each route() call rebuilds the config from the store's current state. The default mode gives
     * only the sniff rule with final "proxy".
     */
    @Test fun configRoutesByMode() {
        val traffic = TrafficStore(app)
        fun route() = JSONObject(SingBoxConfig.build(LINK, traffic)).getJSONObject("route")

        assertEquals("proxy", route().getString("final"))
        assertEquals(1, route().getJSONArray("rules").length())

        traffic.mode = TrafficMode.EXCLUDE
        traffic.addDomain("example.com", TrafficMode.EXCLUDE)
        // Index 1 skips the sniff rule, which is always first.
        var rule = route().getJSONArray("rules").getJSONObject(1)
        assertEquals("direct", rule.getString("outbound"))
        assertEquals("example.com", rule.getJSONArray("domain_suffix").getString(0))
        assertEquals("proxy", route().getString("final"))

        traffic.mode = TrafficMode.INCLUDE
        // In INCLUDE mode with an empty allowlist, no rule is added and everything goes through
        // the proxy.
        assertEquals("proxy", route().getString("final")) // empty allowlist: all through the tunnel
        traffic.addDomain("news.org", TrafficMode.INCLUDE)
        rule = route().getJSONArray("rules").getJSONObject(1)
        assertEquals("proxy", rule.getString("outbound"))
        assertEquals("news.org", rule.getJSONArray("domain_suffix").getString(0))
        // Once a domain is listed, INCLUDE inverts routing: listed domains use the proxy and
        // everything else goes direct.
        assertEquals("direct", route().getString("final"))
        // The server's outbound stays first, for VpnController.parseInfo.
        val first = JSONObject(SingBoxConfig.build(LINK, traffic)).getJSONArray("outbounds").getJSONObject(0)
        // The parsed server outbound stays at index 0 even after the direct outbound is appended.
        assertEquals("vpn.example.org", first.getString("server"))
    }
}
