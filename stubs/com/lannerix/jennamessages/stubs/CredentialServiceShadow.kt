// Stand-in for the Android host's credential service (android.credentials.CredentialManager) with
// Google's account provider behind it, which Robolectric lacks (its service never answers). Named
// in robolectric.properties. The Google account on the device is [deviceAccount] (set by a test or
// the start); a Google ID token request gets a token for that account and the request's server
// client id.
package com.lannerix.jennamessages.stubs

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class CredentialServiceShadow {
    /** A Google account on the device: its email and name. */
    class Account(val email: String, val displayName: String?)

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val error = nextError
        nextError = null
        val account = deviceAccount
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            when {
                error != null -> callback.onError(error)
                account == null || option == null ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"))
                else -> {
                    val clientId = option.credentialRetrievalData.getString(SERVER_CLIENT_ID_KEY)
                    val google = GoogleIdTokenCredential.Builder()
                        .setId(account.email)
                        .setDisplayName(account.displayName)
                        .setIdToken("id-token:" + clientId + ":" + account.email)
                        .build()
                    callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
                }
            }
        }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        private const val SERVER_CLIENT_ID_KEY = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID"

        /** The Google account signed in on the device, or null for none. */
        @JvmStatic
        var deviceAccount: Account? = null

        /** An error that the next request ends with instead (the user cancelling, say). */
        @JvmStatic
        var nextError: GetCredentialException? = null
    }
}
