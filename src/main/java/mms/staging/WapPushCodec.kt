/*
 * Converts MMS transport data between Android objects, typed results and stored text. It builds
 * callback intents and staging content URIs, and parseStagingUri reads a staging URI back. It
 * screens incoming WAP push broadcasts and their numeric extras, and turns send-conf PDU bytes
 * into evidence. It also writes callback records as '|'-joined strings in layout version 3.
 * parseRecord reads layouts 1, 2 and 3 back, lifting layout 1 into layout 2 and filling the fields
 * layout 2 lacks. Binary values are stored as unpadded URL-safe Base64 throughout, and the object
 * holds no mutable state.
 */
package mms.staging

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import app.mms3.CompositionFailed
import app.mms3.DecodeFailure
import app.mms3.DecodeSuccess
import app.mms3.EmptyPduFailure
import app.mms3.InvalidRequest
import app.mms3.MalformedPdu
import app.mms3.MmsConfirmation
import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId
import app.mms3.PduType
import app.mms3.ResourceLimitExceeded
import app.mms3.UnexpectedPduType
import app.mms3.UnsupportedCharsetResult
import app.mms4.BodylessPdu
import app.mms4.MmsUtils
import app.mms4.SendConf
import com.lannerix.jennamessages.receivers.MmsTransportCallbackReceiver
import java.security.MessageDigest
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale

internal object WapPushCodec {
    /**
     * The intent targets the receiver class explicitly, and its data URI path is v2, the
     * operation's pathSegment, the lowercased owner name, then the token. For example, owner INBOX
     * becomes the segment "inbox".
     */
    fun buildCallbackIntent(context: Context, identity: MmsTransportCallbackIdentity): Intent {
        val intent = Intent(context, MmsTransportCallbackReceiver::class.java)
            .setAction("com.example.textapp.action.MMS_TRANSPORT_CALLBACK")
        // Throws IllegalArgumentException before any data is set when the operation belongs to a
        // different owner; parseIdentity enforces the same pairing on stored records.
        require(identity.operation.owner == identity.owner) {
            "MMS callback owner does not accept the requested operation"
        }
        return intent.setData(
            Uri.Builder()
                .scheme("textapp-mms")
                .authority("transport-callback")
                .appendPath("v2")
                .appendPath(identity.operation.pathSegment)
                .appendPath(identity.owner.name.lowercase(Locale.ROOT))
                .appendPath(identity.token)
                .build()
        )
    }

    /**
     * Shared MmsUtils instance; evaluateSendConf takes its codec as a parameter instead of reading
     * this field.
     */
    val codec = MmsUtils(0)
    fun buildStagingUri(context: Context, kind: StagingKind, token: String): Uri =
        Uri.Builder()
            .scheme(
                "content"
            )
            .authority("${context.packageName}.mms-staging")
            .appendPath(kind.segment)
            .appendPath(token)
            .build()

    /**
     * Checks run in order and the first failure decides the rejection. The null check must come
     * before the type check, and the ByteArray check smart-casts payload so the size checks can
     * use it.
     */
    fun validatePush(
        payload: Any?,
        action: String?,
        contentType: String?
    ): DecisionState = when {
        action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION -> RejectedDecision(
            MmsHeader.UNSUPPORTED_ACTION
        )

        contentType != "application/vnd.wap.mms-message" -> RejectedDecision(
            MmsHeader.UNSUPPORTED_CONTENT_TYPE
        )

        payload == null -> RejectedDecision(
            MmsHeader.MISSING_PAYLOAD
        )

        payload !is ByteArray -> RejectedDecision(
            MmsHeader.INVALID_PAYLOAD_TYPE
        )

        payload.isEmpty() -> RejectedDecision(
            MmsHeader.EMPTY_PAYLOAD
        )

        // 8388608 is 8 × 1024 × 1024 bytes, so a payload of exactly that size still passes. copyOf
        // gives the valid result its own array, so later writes to the broadcast's array don't
        // reach it.
        payload.size > 8388608 -> RejectedDecision(
            MmsHeader.PAYLOAD_TOO_LARGE
        )

        else -> ValidPayload(payload.copyOf())
    }

    /**
     * Always returns a MalformedPushExtra, so callers use it only after their own parse has
     * failed. null gives NULL_VALUE; non-integral types such as String give UNSUPPORTED_TYPE;
     * negative values give NEGATIVE; values above maximum give OUT_OF_RANGE. An in-range integral
     * value also ends as UNSUPPORTED_TYPE: for example, Short 5 passed through toBoundedField is
     * rejected only because of its type.
     */
    fun makeNumericField(key: MmsHeaderKey, value: Any?, maximum: Long): MalformedPushExtra {
        // Records the value's original type separately, since the widening to Long below erases
        // it.
        val valueType = when (value) {
            null -> ValueType.NULL
            is Byte -> ValueType.BYTE
            is Short -> ValueType.SHORT
            is Int -> ValueType.INT
            is Long -> ValueType.LONG
            else -> ValueType.OTHER
        }
        val numeric = when (value) {
            is Long -> value
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            else -> null
        }
        return MalformedPushExtra(
            key, if (value == null) {
                MalformedReason.NULL_VALUE
            } else if (numeric == null) {
                MalformedReason.UNSUPPORTED_TYPE
            } else if (numeric < 0L) {
                MalformedReason.NEGATIVE
            } else if (numeric > maximum) {
                MalformedReason.OUT_OF_RANGE
            } else {
                MalformedReason.UNSUPPORTED_TYPE
            }, valueType, numeric
        )
    }

    /**
     * Only the transaction id and PDU type keys are allowed; any other key throws
     * IllegalArgumentException.
     */
    fun toBoundedField(key: MmsHeaderKey, failure: IntentExtra): ParseOutcome {
        require(key == MmsHeaderKey.TRANSACTION_ID || key == MmsHeaderKey.PDU_TYPE)
        return when (failure) {
            is MissingField -> MissingOutcome
            is DeliveryIssueCorruptionNotice -> {
                // A Byte is masked to its unsigned value (Byte -116 becomes 140). An Int must
                // already lie in 0..255. Long and Short are not accepted.
                val parsed = when (val value = failure.value) {
                    is Byte -> value.toInt() and 255
                    is Int -> value.takeIf { it in 0..255 }

                    else -> null
                }
                // On failure the value is classified with a maximum of 255. For example, Int 300
                // gives OUT_OF_RANGE and Int -1 gives NEGATIVE.
                if (parsed == null) MalformedOutcome(
                    makeNumericField(
                        key,
                        failure.value,
                        -1L and 255L
                    )
                ) else ParsedNumber(parsed)
            }
        }
    }

    /**
     * Accepts a non-negative Int. A Long is accepted only when allowLong is true and it fits in
     * 0..Int.MAX_VALUE, and it is then narrowed to Int. For example, Long 3000000000 gives
     * OUT_OF_RANGE, and Long 5 with allowLong false gives UNSUPPORTED_TYPE.
     */
    fun toSubscriptionField(
        key: MmsHeaderKey,
        failure: IntentExtra,
        allowLong: Boolean
    ): SubscriptionKey = when (failure) {
        is MissingField -> MissingSubscriptionKey
        is DeliveryIssueCorruptionNotice -> {
            val value = failure.value
            val parsed = when (value) {
                is Int -> value.takeIf { it >= 0 }
                is Long -> value.takeIf { allowLong && it in 0..Int.MAX_VALUE.toLong() }?.toInt()
                else -> null
            }
            parsed?.let(::SubscriptionValue)
                ?: MalformedResult(makeNumericField(key, value, Int.MAX_VALUE.toLong()))
        }
    }

    /**
     * The legacy extra may be a Long while the indexed extra must be an Int. If either extra is
     * malformed, both results are returned together so the caller sees both.
     */
    fun combineSubscriptions(legacyFailure: IntentExtra, indexedFailure: IntentExtra): SubscriptionResult {
        val legacy = toSubscriptionField(MmsHeaderKey.LEGACY_SUBSCRIPTION, legacyFailure, true)
        val indexed = toSubscriptionField(MmsHeaderKey.INDEXED_SUBSCRIPTION, indexedFailure, false)
        if (legacy is MalformedResult || indexed is MalformedResult) return MalformedPair(legacy, indexed)
        val legacyId = (legacy as? SubscriptionValue)?.subscriptionId
        val indexedId = (indexed as? SubscriptionValue)?.subscriptionId
        return when {
            // When both are missing there is no subscription. When only one is present, that one
            // is used. Equal values agree. Differing values, such as 1 and 2, are reported as a
            // conflict rather than one being picked.
            legacyId == null && indexedId == null -> NoSubscription
            // The both-null case is handled above, so checkNotNull here only narrows the type.
            legacyId == null -> KnownSubscription(checkNotNull(indexedId))
            indexedId == null -> KnownSubscription(legacyId)
            legacyId == indexedId -> KnownSubscription(legacyId)
            else -> SubscriptionConflict(legacyId, indexedId)
        }
    }

    // Records are '|'-separated; versions 1 and 2 are migrated to the current layout on read.
    fun parseRecord(serialized: String): ParsedRecord? {
        // Oversized input is rejected before splitting, so a huge string is never broken into
        // fields.
        if (serialized.length > 131072) return null
        // Kotlin's split keeps empty and trailing fields, which is what lets the exact field
        // counts below treat empty slots as "not set".
        val fs = serialized.split("|")
        return when (fs.firstOrNull()) {
            "2" -> parseCurrentRecord(fs)
            "1" -> {
                // Layout 1 lacks the operation field. Its owner sits at index 2, so an operation
                // derived from the owner is inserted there and the record is parsed as layout 2.
                // For example, "1|terminal|INBOX|tok|…" becomes
                // "2|terminal|INCOMING_DOWNLOAD|INBOX|tok|…".
                val mf = fs.toMutableList()
                // Guarantees mf[2] exists; parseCurrentRecord checks the full field count after
                // the insert.
                if (mf.size < 4) return null
                val owner = CallbackOwner.entries.firstOrNull {
                    it.name ==
                            mf[2]
                } ?: return null
                mf[0] = "2"
                mf.add(
                    2, when (owner) {
                        CallbackOwner.OUTGOING_MESSAGE -> CallbackOperation.INCOMING_PROTOCOL_RESPONSE
                        CallbackOwner.INBOX -> CallbackOperation.INCOMING_DOWNLOAD
                    }.name
                )
                parseCurrentRecord(mf)
            }

            "3" -> when (fs.getOrNull(1)) {
                "expected" -> parseExpectedRecord(11, fs)
                "terminal" -> parseTerminalRecord(fs)
                    ?.takeIf { fs.size == 21 }
                    ?.let { decoded ->
                        val mmIssue = fs[11].takeIf { it.isNotEmpty() }
                            ?.let { v -> HttpIssue.entries.firstOrNull { it.name == v } }
                        // An empty metadata field means no issue; a non-empty one must match an
                        // HttpIssue name exactly.
                        if (mmIssue == null && fs[11].isNotEmpty()) return@let null
                        // With exactly 21 fields, indexes 12 to 16 always give five evidence
                        // fields: a kind followed by four values. Each return@let here leaves only
                        // this lambda, making evidence null.
                        val evidence = fs.subList(12, 17).let { evidenceFields ->
                            when {
                                // A valid confirmation stores the transaction id, the response
                                // status, the MMS version and the message id, in that order. If
                                // MmsMessageId or MmsTransactionId throws
                                // IllegalArgumentException, the whole record is rejected.
                                evidenceFields.size == 5 && evidenceFields[0] == "valid" -> {
                                    val transaction =
                                        decodeUrlBytes(evidenceFields[1]) ?: return@let null
                                    val responseStatus =
                                        evidenceFields[2].toIntOrNull() ?: return@let null
                                    val mmsVersion =
                                        evidenceFields[3].toIntOrNull() ?: return@let null
                                    // "~" marks a confirmation without a message id
                                    val messageId = if (evidenceFields[4] == "~") {
                                        null
                                    } else {
                                        val rawMessageId =
                                            decodeUrlBytes(evidenceFields[4]) ?: return@let null
                                        try {
                                            MmsMessageId(rawMessageId)
                                        } catch (e: IllegalArgumentException) {
                                            return@let null
                                        }
                                    }
                                    try {
                                        ValidMmsPdu(
                                            responseStatus = responseStatus, mmsVersion = mmsVersion, messageId = messageId,
                                            transactionId = MmsTransactionId(transaction)
                                        )
                                    } catch (e: IllegalArgumentException) {
                                        return@let null
                                    }
                                }

                                // Failure evidence holds a RouteDecision name in the second slot,
                                // and the other three slots must be empty.
                                evidenceFields.size == 5 && evidenceFields[0] == "failure" -> {
                                    val absent =
                                        evidenceFields.drop(2).all { it.isEmpty() }
                                    if (!absent) return@let null
                                    val reason =
                                        RouteDecision.entries.firstOrNull { it.name == evidenceFields[1] }
                                            ?: return@let null
                                    RouteFailure(reason)
                                }

                                // The marker-only kinds (absent, not-applicable,
                                // legacy-unverified-success) require all four value slots to be
                                // empty.
                                evidenceFields.size == 5 && evidenceFields[0] == "absent" -> {
                                    val absent =
                                        evidenceFields.drop(1).all { it.isEmpty() }
                                    if (!absent) return@let null
                                    Absent
                                }

                                evidenceFields.size == 5 && evidenceFields[0] == "not-applicable" -> {
                                    val absent =
                                        evidenceFields.drop(1).all { it.isEmpty() }
                                    if (!absent) return@let null
                                    NotApplicable
                                }

                                evidenceFields.size == 5 && evidenceFields[0] == "legacy-unverified-success" -> {
                                    val absent =
                                        evidenceFields.drop(1).all { it.isEmpty() }
                                    if (!absent) return@let null
                                    // serializeRecord writes DraftHeader under this name, so the
                                    // two stay a round trip.
                                    DraftHeader
                                }

                                else -> return@let null
                            }
                        } ?: return@let null
                        // Indexes 17 to 20 hold the outgoing correlation. When all four are empty,
                        // that means no correlation; any other content must parse fully, or the
                        // record is rejected.
                        val detailFields = fs.subList(17, fs.size)
                        val c = parseDetail(detailFields)
                        if (c == null && detailFields.any { it.isNotEmpty() }) return null
                        // The evidence must be NotApplicable exactly when the operation is not an
                        // outgoing message. An outgoing record marked not-applicable fails this
                        // check, and so does an incoming record marked absent.
                        val sendKind = decoded.identity.operation ==
                                    CallbackOperation.OUTGOING_MESSAGE
                        // Only outgoing messages carry send-conf evidence and a correlation.
                        if ((evidence == NotApplicable) == sendKind) return null
                        if (c != null && !sendKind) return null
                        decoded.withCorrelation(evidence, mmIssue, c)
                    }

                else -> null
            }

            else -> null
        }
    }

    /**
     * Always writes layout version 3: 11 fields for expected records and 21 for terminal ones, in
     * the slot order parseRecord reads. Null optionals become empty strings. Fields are joined
     * without escaping. Base64 URL text, decimal numbers and enum names never contain '|'; token
     * format is left to TokenFormat.
     */
    fun serializeRecord(record: ParsedRecord): String = when (record) {
        is ExpectedRecord -> {
            val correlation = toFields(record.outgoingCorrelation)
            listOf(
                "3",
                "expected",
                record.identity.operation.name,
                record.identity.owner.name,
                record.identity.token,
                record.requestCode,
                record.createdAtMillis,
                correlation.stableToken,
                correlation.providerOutboxId,
                correlation.subscriptionId,
                correlation.expectedTransactionId
            ).joinToString("|")

        }

        is TerminalRecord -> {
            // Each evidence kind maps to the marker parseRecord expects. parseRecord requires the
            // slots a kind does not use to read as empty strings.
            val outcome = record.outcome
            val evidence = when (val sendConf = outcome.sendConfEvidence) {
                NotApplicable -> EncodedEvidence("not-applicable")
                Absent -> EncodedEvidence("absent")
                DraftHeader -> EncodedEvidence(
                    "legacy-unverified-success"
                )

                is RouteFailure -> EncodedEvidence(
                    "failure",
                    sendConf.reason.name
                )

                is ValidMmsPdu -> EncodedEvidence(
                    "valid",
                    Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(sendConf.transactionId.copyRawBytes()),
                    sendConf.responseStatus.toString(),
                    sendConf.mmsVersion.toString(),
                    sendConf.messageId?.let {
                        // A missing message id is written as "~", which parseRecord reads back as
                        // null.
                        Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(it.rawBytes)
                    } ?: "~"
                )
            }
            val correlation = toFields(record.outgoingCorrelation)
            listOf(
                "3",
                "terminal",
                record.identity.operation.name,
                record.identity.owner.name,
                record.identity.token,
                record.requestCode,
                record.createdAtMillis,
                outcome.receivedAtMillis,
                outcome.rawResultCode,
                outcome.httpStatusCode?.toString().orEmpty(),
                record.acknowledgedAtMillis?.toString().orEmpty(),
                outcome.metadataIssue?.name.orEmpty(),
                evidence.kind,
                evidence.first,
                evidence.second,
                evidence.third,
                evidence.fourth,
                correlation.stableToken,
                correlation.providerOutboxId,
                correlation.subscriptionId,
                correlation.expectedTransactionId
            ).joinToString("|")

        }
    }

    /**
     * Layout 2 has 7 fields for expected records and 11 for terminal ones, with no metadata issue,
     * evidence or correlation. Evidence is inferred: non-outgoing operations get NotApplicable, a
     * raw result code of -1 gets DraftHeader, and everything else gets Absent.
     */
    fun parseCurrentRecord(mf: List<String>): ParsedRecord? = when (mf.getOrNull(1)) {
        "expected" -> parseExpectedRecord(7, mf)
        "terminal" -> parseTerminalRecord(mf)?.takeIf { mf.size == 11 }?.let {
            it.withCorrelation(
                when {
                    it.identity.operation !=
                            CallbackOperation.OUTGOING_MESSAGE -> NotApplicable
                    it.rawResultCode == -1 -> DraftHeader
                    else -> Absent
                }, null, null
            )
        }

        else -> null
    }

    /**
     * Field 5 must be a positive Int and field 6 a positive Long. With 11 fields, indexes 7 to 10
     * hold a correlation that is either entirely empty or fully valid. With 7 fields there is no
     * correlation. A correlation is allowed only on outgoing operations.
     */
    fun parseExpectedRecord(expectedSize: Int, fs: List<String>): ExpectedRecord? {
        if (fs.size != expectedSize) return null
        val signal = parseIdentity(fs) ?: return null
        val requestCode =
            fs.getOrNull(5)?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val createdAtMillis = fs.getOrNull(6)?.toLongOrNull()
            ?.takeIf { it > 0L } ?: return null
        val c = if (expectedSize == 11) {
            parseDetail(fs.subList(7, fs.size))
                ?: fs.subList(7, fs.size).let {
                    // This return leaves parseExpectedRecord itself, so a partly filled
                    // correlation rejects the record.
                    if (!it.all { value -> value.isEmpty() }) return null
                    null
                }
        } else null
        if (c != null && signal.operation !=
            CallbackOperation.OUTGOING_MESSAGE
        ) return null
        return ExpectedRecord(signal, requestCode, createdAtMillis, c)
    }

    /**
     * Reads fields by index without checking the total size; each caller checks the exact count
     * afterwards. The request code, creation time and receipt time must be positive, while the raw
     * result code may be any Int, including negative values.
     */
    fun parseTerminalRecord(mf: List<String>): DecodedTerminal? {
        val signal = parseIdentity(mf) ?: return null
        val requestCode =
            mf.getOrNull(5)?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val createdAtMillis = mf.getOrNull(6)?.toLongOrNull()
            ?.takeIf { it > 0L } ?: return null
        val receivedAtMillis = mf.getOrNull(7)?.toLongOrNull()
            ?.takeIf { it > 0L } ?: return null
        val rawResultCode = mf.getOrNull(8)?.toIntOrNull() ?: return null
        // Empty optional fields mean "not set"; non-empty ones must parse.
        val httpField = mf.getOrNull(9) ?: return null
        // An HTTP field that is present but not an integer rejects the record instead of being
        // read as absent.
        val httpStatusCode = httpField.takeIf { it.isNotEmpty() }?.toIntOrNull()
        if (httpField.isNotEmpty() && httpStatusCode == null) return null
        val acknowledgedField = mf.getOrNull(10) ?: return null
        val acknowledgedAtMillis =
            acknowledgedField.takeIf { it.isNotEmpty() }?.toLongOrNull()
        // When an acknowledgement time is present, it must parse and be positive.
        if (acknowledgedField.isNotEmpty() &&
            (acknowledgedAtMillis == null || acknowledgedAtMillis <= 0L)
        ) return null
        return DecodedTerminal(
            signal,
            requestCode,
            createdAtMillis,
            receivedAtMillis,
            rawResultCode,
            httpStatusCode,
            acknowledgedAtMillis
        )
    }

    /**
     * The operation and owner must match enum names exactly, including case, unlike the lowercased
     * owner in callback URIs. The operation's owner must equal the stated owner, and the token
     * must pass TokenFormat.isValidId.
     */
    fun parseIdentity(mf: List<String>): MmsTransportCallbackIdentity? {
        val owr = mf.getOrNull(2)
            ?.let { CallbackOperation.entries.firstOrNull { op -> op.name == it } }
            ?: return null
        val som = mf.getOrNull(3)
            ?.let { CallbackOwner.entries.firstOrNull { op -> op.name == it } } ?: return null
        if (owr.owner != som) return null
        val stable = mf.getOrNull(4)?.takeIf { TokenFormat.isValidId(it) } ?: return null
        return MmsTransportCallbackIdentity(som, stable, owr)
    }

    /**
     * Requires exactly four fields, all non-empty: a valid token, a Long outbox id, an Int
     * subscription id and a Base64 transaction id. It returns null both for all-empty and for
     * partly filled input, so callers check for the all-empty case themselves.
     */
    fun parseDetail(fr: List<String>): MmsOutgoingCallbackCorrelation? {
        if (fr.size != 4) return null
        if (fr.all { it.isEmpty() }) return null
        if (!fr.all { it.isNotEmpty() }) return null
        val stable = fr[0].takeIf { TokenFormat.isValidId(it) } ?: return null
        val providerOutboxId =
            fr[1].toLongOrNull() ?: return null
        val subscriptionId =
            fr[2].toIntOrNull() ?: return null
        val transaction = decodeUrlBytes(fr[3]) ?: return null
        return try {
            MmsOutgoingCallbackCorrelation(
                stable, providerOutboxId, subscriptionId,
                MmsTransactionId(transaction)
            )
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Input must be 1 to 32768 characters long and must decode to 1 to 16384 bytes. Unpadded input
     * decodes; for example, "AQ" gives the single byte 1. Malformed Base64 gives null instead of
     * throwing.
     */
    fun decodeUrlBytes(encoded: String): ByteArray? {
        if (encoded.isEmpty() || encoded.length > 32768) return null
        return try {
            Base64.getUrlDecoder().decode(encoded)
                .takeIf { it.isNotEmpty() && it.size <= 16384 }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * A missing correlation becomes four empty strings, which is the form the parsers treat as "no
     * correlation".
     */
    fun toFields(correlation: MmsOutgoingCallbackCorrelation?): EncodedCorrelation = if (correlation == null)
        EncodedCorrelation("", "", "", "") else EncodedCorrelation(
        correlation.stableOperationToken,
        correlation.providerOutboxId.toString(), correlation.subscriptionId.toString(),
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(correlation.expectedTransactionId.copyRawBytes())
    )

    /**
     * The checks run cheapest first. A non-outgoing operation is NotApplicable even when a PDU is
     * attached. No PDU gives Absent. The extra must then be a non-empty ByteArray of at most 65536
     * bytes before any decoding happens.
     */
    fun evaluateSendConf(
        owner: CallbackOperation,
        hasPdu: Boolean,
        extra: Any?,
        codec: MmsUtils
    ): MmsSendConfEvidence {
        if (owner != CallbackOperation.OUTGOING_MESSAGE) return NotApplicable
        if (!hasPdu) return Absent
        val bytes = extra as? ByteArray ?: return RouteFailure(RouteDecision.WRONG_EXTRA_TYPE)
        if (bytes.isEmpty()) return RouteFailure(RouteDecision.EMPTY)
        if (bytes.size > 65536) return RouteFailure(RouteDecision.OVERSIZED)
        val decoded = when (val parsed = MmsUtils.decodePdu(bytes, true)) {
            is DecodeFailure -> parsed
            is DecodeSuccess<*> -> {
                val pdu = parsed.value as BodylessPdu
                // A decoded PDU of any other type becomes UnexpectedPduType, which records the
                // expected SEND_CONF against the header value the PDU actually holds.
                if (pdu !is SendConf) {
                    // 140 is the X-Mms-Message-Type header
                    DecodeFailure(UnexpectedPduType(PduType.SEND_CONF, pdu.headers.getIntHeader(140)))
                } else {
                    // The result of confirm reaches the next step as either a DecodeSuccess
                    // holding an MmsConfirmation or a DecodeFailure.
                    MmsUtils.catchCodec { codec.confirm(pdu) }
                }
            }
        }
        return when (decoded) {
            is DecodeSuccess<*> -> {
                val confirmation = decoded.value as MmsConfirmation
                ValidMmsPdu(
                    responseStatus = confirmation.responseStatus,
                    mmsVersion = confirmation.mmsVersion,
                    messageId = confirmation.messageId,
                    transactionId = confirmation.transactionId
                )
            }

            is DecodeFailure -> RouteFailure(
                when (decoded.error) {
                    // Each codec error maps to one stored RouteDecision. Charset, composition and
                    // invalid-request errors all collapse into CODEC_REJECTED.
                    EmptyPduFailure -> RouteDecision.EMPTY
                    is UnexpectedPduType -> RouteDecision.WRONG_PDU_TYPE
                    is MalformedPdu -> RouteDecision.MALFORMED
                    is ResourceLimitExceeded -> RouteDecision.RESOURCE_LIMIT
                    is CompositionFailed, is InvalidRequest, is UnsupportedCharsetResult ->
                        RouteDecision.CODEC_REJECTED
                }
            )
        }
    }

    /**
     * Accepts only the exact shape buildStagingUri produces. The scheme must be content and the
     * authority must match expectedAuthority. There must be no user info, explicit port, query or
     * fragment, and exactly two path segments: a known StagingKind segment and a valid token. For
     * example, adding "?x=1" gives null.
     */
    fun parseStagingUri(uri: Uri, expectedAuthority: String): MmsStagingRoute? {
        if (uri.scheme == "content" && uri.authority == expectedAuthority &&
            uri.userInfo == null && uri.port == -1 && uri.query == null && uri.fragment == null
        ) {
            val pathSegments = uri.pathSegments
            if (pathSegments.size == 2) {
                val kind = StagingKind.entries.firstOrNull { it.segment == pathSegments[0] }
                    ?: return null
                val token = pathSegments[1]?.takeIf { TokenFormat.isValidId(it) } ?: return null
                return MmsStagingRoute(kind, token)
            }
        }
        return null
    }

    /**
     * Hashes the key's UTF-8 bytes with SHA-256. The 32-byte digest always encodes to 43 URL-safe
     * characters without padding.
     */
    fun hashKey(key: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(StandardCharsets.UTF_8))
    )
}
