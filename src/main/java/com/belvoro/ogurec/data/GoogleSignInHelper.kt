/*
 * Gets a Google ID token through Credential Manager. It builds a Google ID option for the
 * configured web client ID and requests a credential with the given activity context. It returns
 * the token only when the result is a Google ID token credential.
 */
package com.belvoro.ogurec.data

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Получает Google ID-токен через Credential Manager (Sign in with Google).
 */
object GoogleSignInHelper {

    suspend fun getIdToken(activityContext: Context): String {
        val clientId = AppConfig.GOOGLE_WEB_CLIENT_ID
        // Throws IllegalStateException when the client ID is empty, before any credential request
        // is made.
        check(clientId.isNotEmpty()) {
            "Не задан GOOGLE_WEB_CLIENT_ID (см. AppConfig)"
        }
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(clientId)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        val result = CredentialManager.create(activityContext)
            .getCredential(activityContext, request)
        val credential = result.credential
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return GoogleIdTokenCredential.createFrom(credential.data).idToken
        }
        // Any other credential type ends in IllegalStateException. Exceptions thrown by
        // getCredential itself reach the caller unchanged.
        error("Неподдерживаемый тип учётных данных")
    }
}
