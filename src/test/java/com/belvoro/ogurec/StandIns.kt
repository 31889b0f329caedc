package com.belvoro.ogurec

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.belvoro.ogurec.vpn.BelvoroVpnService
import com.belvoro.ogurec.vpn.ConnectionState
import com.belvoro.ogurec.vpn.VpnController
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Test helper: the backend stand-in on loopback for one test, the app pointed at it, and
 * BelvoroVpnService run with the intents the app sends it, as Android would.
 */
class StandIns : ExternalResource() {
    lateinit var backend: BackendStandIn
    private var service: ServiceController<BelvoroVpnService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun before() {
        // The view-model factory is a process-wide singleton holding the first test's Application.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backend = BackendStandIn.start()
        System.setProperty("belvoro.backend", backend.baseUrl)
        VpnController.update(ConnectionState.Disconnected)
    }

    /** Starts MainActivity, after closing the one an earlier launch started. */
    fun launch(): MainActivity {
        scenario?.close()
        lateinit var activity: MainActivity
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    override fun after() {
        scenario?.close()
        service?.destroy()
        backend.stop()
    }

    fun runService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service = (service?.withIntent(intent) ?: Robolectric.buildService(BelvoroVpnService::class.java, intent).create())
                .also { it.startCommand(0, 0) }
        }
    }
}

/** The home screen's power toggle: the one clickable without text. */
fun ComposeTestRule.toggle(): SemanticsNodeInteraction =
    onNode(hasClickAction() and !hasText("", substring = true))
