/*
 * Posts the Firebase user's uid, the credential's id as email and its display name (JSON null when
 * absent) to the backend's /users endpoint on the IO dispatcher. It reports failure only by
 * throwing: IllegalStateException when no user is signed in, and IOException when no backend is
 * set or the reply is not 2xx.
 */
package com.lannerix.jennamessages.account

import app.mms4.MmsUtils
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the signed-in user to the app's backend (POST /users, authorized by the Google ID token),
 * which creates or updates its record. The backend's address is the setting
 * [MmsUtils.SERVER_URL_PROPERTY], the classification server's; the app builds none in.
 */
class AuthenticatedUserSynchronizer(private val auth: FirebaseAuth) {

    suspend fun syncUserWithToken(account: GoogleIdTokenCredential) = withContext(Dispatchers.IO) {
        // Needs a prior Firebase sign-in; without one this throws before any network work starts.
        val user = auth.currentUser ?: throw IllegalStateException("Not signed in")
        val body = JSONObject()
            .put("uid", user.uid)
            .put("email", account.id)
            .put("display_name", account.displayName ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // Trailing slashes are trimmed, so a base that ends in "/" still gets a single slash
        // before users.
        val serverUrl = System.getProperty(MmsUtils.SERVER_URL_PROPERTY)?.trimEnd('/')
            ?: throw IOException("No backend is set (${MmsUtils.SERVER_URL_PROPERTY})")
        val connection = URL("$serverUrl/users").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer " + account.idToken)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body) }
            // Reading responseCode sends the request and waits for the reply, within the 15-second
            // timeouts.
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("User sync failed with HTTP $status")
            }
        } finally {
            // Runs on success and on every throw after the connection is opened, including the
            // status check's.
            connection.disconnect()
        }
    }
}
