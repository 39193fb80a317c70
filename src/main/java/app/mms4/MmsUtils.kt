package app.mms4

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chosen by [kind]. Kind 7 is the client of the SMS classification server.
 */
class MmsUtils(@JvmField val kind: Int) {

    /**
     * Posts one received message, the earlier bodies of its thread (oldest first) and the sender's
     * contact name to the server's /classify route with the user's ID token, and returns the
     * server's JSON reply. The server's address is the setting [SERVER_URL_PROPERTY]; a missing
     * setting or a reply other than 2xx throws IOException.
     */
    suspend fun classifyMessage(
        authToken: String,
        newBody: String,
        recentMessages: List<String>,
        entityValue: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        val serverUrl = System.getProperty(SERVER_URL_PROPERTY)?.trimEnd('/')
            ?: throw IOException("No classification server is set ($SERVER_URL_PROPERTY)")
        val request = JSONObject()
            .put("new_body", newBody)
            .put("recent_messages", JSONArray(recentMessages))
            .put("entity", entityValue ?: JSONObject.NULL)
        val connection = URL("$serverUrl/classify").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $authToken")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("Classification failed with HTTP $status")
            }
            JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** The setting that holds the classification server's base address, e.g. http://host:port. */
        const val SERVER_URL_PROPERTY = "jennamessages.server_url"
    }
}
