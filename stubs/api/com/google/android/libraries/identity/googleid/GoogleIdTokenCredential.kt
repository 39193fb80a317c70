// Stand-in for Google ID credentials (com.google.android.libraries.identity.googleid), which the
// registry does not serve: the credential is the Bundle that the Credential Manager stand-in hands out.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.Credential
import androidx.credentials.CredentialOption

class GoogleIdTokenCredential(val id: String, val idToken: String, val displayName: String?) :
    Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply {
        putString(KEY_ID, id)
        putString(KEY_ID_TOKEN, idToken)
        putString(KEY_DISPLAY_NAME, displayName)
    }) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val KEY_ID = "id"
        private const val KEY_ID_TOKEN = "id_token"
        private const val KEY_DISPLAY_NAME = "display_name"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential = GoogleIdTokenCredential(
            data.getString(KEY_ID) ?: throw IllegalArgumentException("no id"),
            data.getString(KEY_ID_TOKEN) ?: throw IllegalArgumentException("no id token"),
            data.getString(KEY_DISPLAY_NAME),
        )
    }
}

class GetGoogleIdOption private constructor(val filterByAuthorizedAccounts: Boolean) :
    CredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
    class Builder {
        private var filter = true
        fun setFilterByAuthorizedAccounts(filter: Boolean): Builder = apply { this.filter = filter }
        fun build(): GetGoogleIdOption = GetGoogleIdOption(filter)
    }
}
