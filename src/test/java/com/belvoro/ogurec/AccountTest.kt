/*
 * Drives the account flow through the UI under Robolectric. It covers sign-in, a refused promo
 * code, a blank code, sign-out, a stale token cleared at start, countries locked for free users,
 * and a premium user connecting through a chosen country. Tests that need backend or session state
 * set it up before standIns.launch(). The compose rule has order 0, so it wraps the StandIns rule,
 * which takes the compose rule as its argument.
 */
package com.belvoro.ogurec

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.belvoro.ogurec.data.SessionStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import signin.GoogleSignInStandIn

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val standIns = StandIns(compose)

    /**
     * Tapping "Тариф" reaches the account screen. Waiting for "Выйти" confirms the sign-in
     * finished, because that link exists only in the signed-in branch.
     */
    private fun signIn() {
        compose.onNodeWithText("Тариф").performClick()
        compose.onNodeWithText("Войти через Google").performClick()
        compose.waitForText("Выйти")
    }

    @Test fun signsInRedeemIsRefusedAndSignsOut() {
        standIns.launch()
        signIn()
        compose.onNodeWithText("Бесплатный").assertExists()

        // The backend refuses "PROMO", so the refusal text has to come back as the screen's error.
        compose.onNodeWithText("Промокод").performTextInput("PROMO")
        compose.onNodeWithText("Активировать").performClick()
        compose.waitForText("Промокод недействителен")

        // An empty code sends nothing, so no refusal comes back.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Тариф").performClick()
        compose.onNodeWithText("Промокод").performTextReplacement("")
        compose.onNodeWithText("Активировать").performClick()
        compose.waitForIdle()
        // waitForIdle plus a short sleep gives any request time to answer before the test checks
        // that no refusal appeared.
        Thread.sleep(300)
        compose.onNodeWithText("Промокод недействителен").assertDoesNotExist()

        compose.onNodeWithText("Выйти").performClick()
        compose.onNodeWithText("Войти через Google").assertExists()
    }

    /**
     * The token planted before launch is unknown to the backend, so the app must clear it.
     * waitUntil polls for up to 5 seconds.
     */
    @Test fun staleTokenIsSignedOutAndCountriesAreLockedWithoutPremium() {
        val session = SessionStore(ApplicationProvider.getApplicationContext())
        session.token = "unknown-to-the-backend"
        standIns.launch()
        compose.waitUntil(5_000) { session.token == null }

        // Without premium, countries are listed but locked, and tapping one leads to sign-in
        // instead of choosing it.
        compose.onNodeWithText("Нет доступного сервера").performClick()
        compose.waitForText("Германия")
        compose.onNodeWithText("Ручной выбор локаций — в Premium").assertExists()
        compose.onNodeWithText("Германия").performClick()
        compose.onNodeWithText("Войти через Google").assertExists()
    }

    @Test fun premiumAccountChoosesACountryAndConnectsThroughItsLink() {
        // makePremium before launch marks the test's Google token as premium, so signing in lands
        // on the Premium plan.
        standIns.backend.makePremium(GoogleSignInStandIn.ID_TOKEN)
        standIns.launch()
        signIn()
        compose.onNodeWithText("Premium").assertExists()
        compose.onNodeWithContentDescription("Назад").performClick()

        compose.onNodeWithText("Нет доступного сервера").performClick()
        compose.waitForText("Литва")
        compose.onNodeWithText("Литва").performClick()
        compose.onNodeWithText("Литва").assertExists()

        // Connecting asks /connect for the country's link.
        compose.toggle().performClick()
        standIns.answer(Activity.RESULT_OK) // VPN consent
        standIns.runService()
        compose.onNodeWithText("Подключено").assertExists()
        // The shown address comes from the country's link returned by the backend, not from a
        // stored custom server.
        compose.onNodeWithText("lt.vpn.example:8443").assertExists()
    }
}
