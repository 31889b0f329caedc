package com.belvoro.ogurec

import android.app.Application
import android.content.Context
import android.content.Intent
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
import org.robolectric.shadows.ShadowServiceManager

/**
 * Test helper: the backend stand-in on loopback for one test, the app pointed at it, and
 * BelvoroVpnService run with the intents the app sends it, as Android would.
 */
class StandIns(private val compose: ComposeTestRule) : ExternalResource() {
    lateinit var backend: BackendStandIn
    private var service: ServiceController<BelvoroVpnService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun before() {
        // The view-model factory is a process-wide singleton holding the first test's Application.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backend = BackendStandIn.start()
        System.setProperty("belvoro.backend", backend.baseUrl)
        VpnController.update(ConnectionState.Disconnected)
        // Robolectric has no credential service behind the platform's CredentialManager: without
        // it androidx.credentials takes the provider the manifest names, the sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    lateinit var activity: MainActivity

    /** Starts MainActivity, after closing the one an earlier launch started. */
    fun launch(): MainActivity {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    /** Answers the next activity started for a result (VPN consent, the QR scanner). */
    fun answer(result: Int, data: Intent? = null) {
        compose.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, data)
        compose.waitForIdle()
    }

    override fun after() {
        scenario?.close()
        service?.destroy()
        backend.stop()
    }

    /** Hands the intents the app sent to BelvoroVpnService to it, waiting for the first; returns the last. */
    fun runService(): Intent {
        val app = ApplicationProvider.getApplicationContext<Application>()
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        var last: Intent
        do {
            last = shadowOf(app).nextStartedService
            service = (service?.withIntent(last) ?: Robolectric.buildService(BelvoroVpnService::class.java, last).create())
                .also { it.startCommand(0, 0) }
        } while (shadowOf(app).peekNextStartedService() != null)
        compose.waitForIdle()
        return last
    }
}

/** The home screen's power toggle: the one clickable without text. */
fun ComposeTestRule.toggle(): SemanticsNodeInteraction =
    onNode(hasClickAction() and !hasText("", substring = true))

/** Waits for a text that comes after the backend answers (the view model calls it off the main thread). */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(5_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
