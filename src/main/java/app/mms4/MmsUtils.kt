package app.mms4

import app.mms3.DecodeFailure
import app.mms3.DecodeResult
import app.mms3.DecodeSuccess
import app.mms3.EmptyPduFailure
import app.mms3.MalformedPdu
import app.mms3.MmsConfirmation
import app.mms3.EncodeResult
import app.mms3.MmsMessageId
import app.mms3.MmsSendRequest
import app.mms3.MmsTransactionId
import app.mms3.ResourceLimitExceeded
import compose.PduComposer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chosen by [kind]. Kind 0 is the MMS codec: decoding PDUs into DecodeResults and composing an
 * M-Send.req; kind 7 is the client of the SMS classification server.
 */
class MmsUtils(@JvmField val kind: Int) {
    /**
     * What an M-Send.conf confirms. The Transaction-ID (0x98) is required, the Message-ID (0x8B)
     * optional, and the MMS version (0x8D) must be a 1.x version (0x10 to 0x1F); a rule broken
     * throws, which catchCodec reports as malformed.
     */
    fun confirm(pdu: SendConf): MmsConfirmation {
        val headers = pdu.headers
        val transactionId = headers.getByteArrayHeader(0x98) ?: throw InvalidPduException("Transaction-ID is missing")
        val version = headers.getIntHeader(0x8D).takeIf { it in 0x10..0x1F }
            ?: throw InvalidPduException("MMS-Version is missing or unsupported")
        return MmsConfirmation(
            headers.getIntHeader(0x92),
            version,
            headers.getByteArrayHeader(0x8B)?.let(::MmsMessageId),
            MmsTransactionId(transactionId),
        )
    }


    /** The M-Send.req of [request], written by [PduComposer]. */
    fun composeSendRequest(request: MmsSendRequest): EncodeResult = PduComposer().encode(request)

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

        /**
         * An empty PDU fails with EmptyPduFailure; a PDU that PduParser can't turn into a typed PDU
         * (null from parse) fails as malformed.
         */
        @JvmStatic
        fun decodePdu(bytes: ByteArray, strictDisposition: Boolean): DecodeResult {
            if (bytes.isEmpty()) return DecodeFailure(EmptyPduFailure)
            return catchCodec {
                PduParser(bytes, strictDisposition).parse() ?: throw InvalidPduException("MMS PDU lacks mandatory headers")
            }
        }

        /**
         * Runs [block] and wraps its value; a limit becomes ResourceLimitExceeded and any other
         * runtime failure MalformedPdu.
         */
        @JvmStatic
        fun catchCodec(block: () -> Any?): DecodeResult = try {
            DecodeSuccess(block())
        } catch (e: PduLimitException) {
            DecodeFailure(ResourceLimitExceeded(e.kind, e.maximum, e.actual))
        } catch (e: RuntimeException) {
            DecodeFailure(MalformedPdu(e.message ?: e.javaClass.simpleName))
        }
    }
}
