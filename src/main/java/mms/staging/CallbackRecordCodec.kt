/*
 * Turns callback records to and from JSON text and back again. encode always writes the identity,
 * the request code, the creation time and a "kind" of "expected" or "terminal"; a correlation is
 * added when there is one. Terminal records also carry the outcome, with its M-Send.conf evidence
 * as a nested typed object. decode reverses this and gives null for text it cannot read. Byte ids
 * are stored as lowercase hex through the hex and unhex pair.
 */
package mms.staging

import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId
import org.json.JSONException
import org.json.JSONObject

/**
 * The stored form of a callback record (one JSON object per "record_<token>" entry): the expected
 * callback a dispatch registered, or the terminal one the platform delivered with its outcome.
 */
internal object CallbackRecordCodec {
    fun encode(record: ParsedRecord): String {
        // The stored form keeps the owner under "operation" and the operation under "owner".
        val json = JSONObject()
            .put("operation", record.identity.owner.name)
            .put("token", record.identity.token)
            .put("owner", record.identity.operation.name)
            .put("requestCode", record.requestCode)
        // The correlation is optional. Decode reads it with optJSONObject, so a record without a
        // "correlation" object decodes to a null correlation.
        record.outgoingCorrelation?.let {
            json.put(
                "correlation",
                JSONObject()
                    .put("token", it.stableOperationToken)
                    .put("outboxId", it.providerOutboxId)
                    .put("subscriptionId", it.subscriptionId)
                    .put("transactionId", hex(it.expectedTransactionId.copyRawBytes())),
            )
        }
        when (record) {
            is ExpectedRecord -> json.put("kind", "expected").put("createdAt", record.createdAtMillis)
            is TerminalRecord -> {
                val outcome = record.outcome
                // In org.json, putting a null value removes the key. So a null acknowledgement
                // time, HTTP status or metadata issue is simply left out, and decode's isNull
                // checks read a missing key as null.
                json.put("kind", "terminal")
                    .put("createdAt", record.createdAtMillis)
                    .put("acknowledgedAt", record.acknowledgedAtMillis)
                    .put("resultCode", outcome.rawResultCode)
                    .put("httpStatus", outcome.httpStatusCode)
                    .put("receivedAt", outcome.receivedAtMillis)
                    .put("metadataIssue", outcome.metadataIssue?.name)
                    .put("evidence", encodeEvidence(outcome.sendConfEvidence))
            }
        }
        return json.toString()
    }

    /** Null for text that is not a record this codec wrote. */
    fun decode(text: String): ParsedRecord? = try {
        val json = JSONObject(text)
        // The names are read back crosswise, just as encode wrote them, so a record stays readable
        // only while both sides keep the swap.
        val identity = MmsTransportCallbackIdentity(
            CallbackOwner.valueOf(json.getString("operation")),
            json.getString("token"),
            CallbackOperation.valueOf(json.getString("owner")),
        )
        val correlation = json.optJSONObject("correlation")?.let {
            MmsOutgoingCallbackCorrelation(
                it.getString("token"),
                it.getLong("outboxId"),
                it.getInt("subscriptionId"),
                MmsTransactionId(unhex(it.getString("transactionId"))),
            )
        }
        // Both kinds need these fields, so they are read before choosing by kind. If one is
        // missing, getInt or getLong throws JSONException, and the record decodes to null.
        val requestCode = json.getInt("requestCode")
        val createdAt = json.getLong("createdAt")
        when (json.getString("kind")) {
            "expected" -> ExpectedRecord(identity, requestCode, createdAt, correlation)
            "terminal" -> TerminalRecord(
                identity,
                requestCode,
                createdAt,
                MmsTransportCallbackOutcome(
                    identity,
                    json.getInt("resultCode"),
                    if (json.isNull("httpStatus")) null else json.getInt("httpStatus"),
                    json.getLong("receivedAt"),
                    decodeEvidence(json.getJSONObject("evidence")),
                    if (json.isNull("metadataIssue")) null else HttpIssue.valueOf(json.getString("metadataIssue")),
                ),
                if (json.isNull("acknowledgedAt")) null else json.getLong("acknowledgedAt"),
                correlation,
            )
            else -> null
        }
    } catch (e: JSONException) {
        // Malformed text, as well as missing or wrongly typed keys, ends here.
        null
    } catch (e: IllegalArgumentException) {
        // Enum valueOf on an unknown name, unhex's odd-length check and toInt(16) on a non-hex
        // pair all throw this type. NumberFormatException is a subclass of
        // IllegalArgumentException. An unknown evidence type also lands here.
        null
    }

    /**
     * The singleton kinds are matched by equality. Any other evidence type throws, and encode does
     * not catch it, so the caller of encode receives the exception.
     */
    private fun encodeEvidence(evidence: MmsSendConfEvidence): JSONObject = when (evidence) {
        NotApplicable -> JSONObject().put("type", "notApplicable")
        Absent -> JSONObject().put("type", "absent")
        DraftHeader -> JSONObject().put("type", "draftHeader")
        is RouteFailure -> JSONObject().put("type", "routeFailure").put("reason", evidence.reason.name)
        is ValidMmsPdu -> JSONObject().put("type", "valid")
            .put("transactionId", hex(evidence.transactionId.copyRawBytes()))
            .put("responseStatus", evidence.responseStatus)
            .put("mmsVersion", evidence.mmsVersion)
            .put("messageId", evidence.messageId?.rawBytes?.let(::hex))
        else -> throw IllegalArgumentException("Unknown M-Send.conf evidence")
    }

    private fun decodeEvidence(json: JSONObject): MmsSendConfEvidence = when (json.getString("type")) {
        "notApplicable" -> NotApplicable
        "absent" -> Absent
        "draftHeader" -> DraftHeader
        "routeFailure" -> RouteFailure(RouteDecision.valueOf(json.getString("reason")))
        "valid" -> ValidMmsPdu(
            MmsTransactionId(unhex(json.getString("transactionId"))),
            json.getInt("responseStatus"),
            json.getInt("mmsVersion"),
            if (json.isNull("messageId")) null else MmsMessageId(unhex(json.getString("messageId"))),
        )
        else -> throw IllegalArgumentException("Unknown M-Send.conf evidence")
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned. For
     * example, 10 gives "0a" and -1 gives "ff".
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Each pair of digits is read as base 16 and narrowed to a byte. For example, "0aff" gives
     * [10, -1], because 255 narrows to -1.
     */
    private fun unhex(text: String): ByteArray {
        require(text.length % 2 == 0) { "Odd hex length" }
        return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}

/**
 * These extensions hand straight to the codec, so callers use the same stored form.
 */
internal fun ParsedRecord.serialize(): String = CallbackRecordCodec.encode(this)

internal fun String.parseRecord(): ParsedRecord? = CallbackRecordCodec.decode(this)

internal fun String.encodeForDiagnostic(): String = OperationToken.describe(this)
