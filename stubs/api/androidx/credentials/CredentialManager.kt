// Stand-in for androidx.credentials (Credential Manager), which the registry does not serve here:
// the device's account picker is played by [CredentialManager.nextCredential] (set by a test or
// the start); with none, the request fails as on a device without an account.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.GetCredentialException

class CredentialManager private constructor() {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        nextError?.let { throw it }
        val credential = nextCredential ?: throw NoCredentialException("No credentials available")
        return GetCredentialResponse(credential)
    }

    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {}

    companion object {
        /** The credential the picker hands out next. */
        @JvmStatic
        var nextCredential: Credential? = null
        /** An error the picker raises instead (a cancellation, say). */
        @JvmStatic
        var nextError: Exception? = null

        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}

open class Credential(val type: String, val data: Bundle)

abstract class CredentialOption(val type: String)

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

class GetCredentialRequest(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = ArrayList<CredentialOption>()
        fun addCredentialOption(option: CredentialOption): Builder = apply { options.add(option) }
        fun build(): GetCredentialRequest = GetCredentialRequest(options)
    }
}

class NoCredentialException(message: CharSequence?) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message)
