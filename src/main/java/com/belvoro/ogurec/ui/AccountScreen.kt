/*
 * Renders the account screen from state the caller owns. The signed-in, premium, busy and error
 * values arrive as parameters, and each user action goes back out through a callback, so the only
 * state the screen keeps is the promo code being typed. Signed out, it shows a hint and the Google
 * sign-in button. Signed in, it shows the plan card, the promo code field with its redeem button,
 * and the sign-out link. While busy is true, every action control except back is disabled and a
 * spinner appears. LimeButton is the file's full-width action button.
 */
package com.belvoro.ogurec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Аккаунт: вход через Google, тариф, промокод и выход. */
@Composable
fun AccountScreen(
    signedIn: Boolean,
    premium: Boolean,
    busy: Boolean,
    error: String?,
    onGoogleSignIn: () -> Unit,
    onRedeem: (String) -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) = ScreenBackground {
    // safeDrawing insets keep the content clear of system bars and cutouts. The title bar sits
    // outside the scrolling column, so it stays fixed while the body scrolls.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        TitleBar("Аккаунт", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Only one branch is composed at a time, so the promo code state below exists only
            // while the user is signed in.
            if (!signedIn) {
                Text(
                    "Войдите, чтобы открыть Premium и ручной выбор локаций.",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp,
                )
                LimeButton("Войти через Google", enabled = !busy, onClick = onGoogleSignIn)
            } else {
                // The plan card follows premium. Premium gets a full-alpha lime border and a lime
                // icon; the free plan gets a border at 0.3 alpha and a dimmed white icon.
                Row(
                    Modifier.fillMaxWidth().glass(16.dp).limeBorder(16.dp, alpha = if (premium) 1f else 0.3f).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.WorkspacePremium, null, tint = if (premium) brandLime else Color.White.copy(alpha = 0.6f))
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("Тариф", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                        Text(
                            if (premium) "Premium" else "Бесплатный",
                            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // remember keeps the typed code across recompositions of this branch only. Redeem
                // sends the trimmed code, so "  PROMO " goes out as "PROMO", and a code of only
                // spaces is dropped just like an empty one.
                var code by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Промокод") },
                    singleLine = true,
                )
                // An empty code sends nothing.
                LimeButton("Активировать", enabled = !busy) { if (code.isNotBlank()) onRedeem(code.trim()) }
                // Sign-out is a plain text made clickable. While busy it ignores taps but keeps
                // its look.
                Text(
                    "Выйти",
                    modifier = Modifier.pressable(enabled = !busy, onClick = onSignOut).padding(vertical = 8.dp),
                    color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // The spinner and the error sit after both branches inside the scrolling column, so
            // they show whether or not the user is signed in.
            if (busy) CircularProgressIndicator(Modifier.size(32.dp), color = brandLime)
            if (error != null) Text(error, color = Color(0xFFE0553C), fontSize = 13.sp)
        }
    }
}

/**
 * When disabled, the fill drops to 40% alpha and pressable(enabled) ignores taps, so onClick never
 * runs while disabled. clip comes before background and the click, so both the fill and the ripple
 * are rounded. padding comes last, so the padded area is clickable too.
 */
@Composable
private fun LimeButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) brandLime else brandLime.copy(alpha = 0.4f))
            .pressable(enabled, onClick)
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
