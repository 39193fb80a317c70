package com.lannerix.jennamessages.account

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

/**
 * Signs in with a Google account: the Credential Manager hands out a Google ID token for the
 * backend's OAuth client (its id is the setting [SERVER_CLIENT_ID_PROPERTY]),
 * which then signs the user in to Firebase Auth ([firebaseAuth]); the user counts as signed in while
 * [FirebaseAuth.currentUser] is set.
 */
class GoogleAuthManager(
    val context: Context,
    val credentialManager: CredentialManager,
    val firebaseAuth: FirebaseAuth,
) {
    constructor(context: Context) : this(context, CredentialManager.create(context), FirebaseAuth.getInstance())

    /** Asks for a Google ID token (any account on the device) and signs in to Firebase with it. */
    suspend fun getGoogleIdToken(context: Context): GoogleIdTokenCredential {
        val serverClientId = System.getProperty(SERVER_CLIENT_ID_PROPERTY)
            ?: throw IllegalStateException("No server client id is set ($SERVER_CLIENT_ID_PROPERTY)")
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = credentialManager.getCredential(context, request).credential
        if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw IllegalStateException("Unexpected credential type: " + credential.type)
        }
        val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
        firebaseAuth.signInWithCredential(GoogleAuthProvider.getCredential(googleCredential.idToken, null)).await()
        return googleCredential
    }

    /** Signs out of Firebase and clears the stored Google credential. */
    suspend fun clearCredentials() {
        firebaseAuth.signOut()
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }

    companion object {
        /** The setting that holds the backend's OAuth client id. */
        const val SERVER_CLIENT_ID_PROPERTY = "jennamessages.server_client_id"
    }
}
