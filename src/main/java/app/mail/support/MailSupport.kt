/*
 * Collects static helpers for several unrelated jobs: building the sign-in request bundle and
 * mapping server error codes to Status values, checking and converting MMS draft records into
 * provider, transfer and lease types, focus-search geometry over Rects, and small reflection,
 * duration, preference and JSON utilities. The draft helpers chain together: createRequest and
 * toPresentRecord both go through toIdentity, toUtf8Text and toImageMetadata. Each step ends in
 * null at its first failed check, so a caller gets a single null result instead of an exception.
 * The companion object keeps no mutable state, so its functions need no call order. Subclasses
 * supply only the three abstract filter and enable switches at the end.
 */
package app.mail.support

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import com.google.android.gms.common.api.Status
import app.messaging3.GroupMmsLeaseTarget
import app.messaging3.InvalidLeaseState
import app.messaging3.LeaseState
import app.messaging3.ReadyLeaseState
import java.io.Closeable
import java.io.Serializable
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import k2.NumericRange
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import O1.JpegParser
import O1.TransactionIdFormat
import P1.ComposerImageFingerprint
import P1.ComposerImageRevision
import P1.ComposerImageTransactionId
import P1.ComposerImageWriteOutput
import P1.DerivedBinding
import P1.EncodedText
import P1.ImageOwnerKeys
import P1.ImageSha256
import P1.InvalidRecipientSet
import P1.LeaseBoundExceeded
import P1.MalformedRecipients
import P1.ManifestDigest
import P1.OperationToken
import P1.PresentRecord
import P1.ProviderBody
import P1.ProviderSource
import P1.StagingRoute
import P1.TextEncodingFailed
import P1.TextTooLong
import P1.TokenEncoder
import P1.TransferPlan
import S1.ComposerDraft
import S1.DraftAttachment
import S1.DraftAttachmentFingerprint
import S1.DraftInvalidInput
import S1.DraftKey
import S1.DraftKind
import S1.DraftPlan
import S1.DraftValidation
import S1.MmsDraftMessage
import S1.MmsTextDraftBodyHash
import S1.MmsTransactionId
import S1.NoUpdatePlan
import S1.Success
import S1.TextDraftRevision
import S1.ThreadRecipients
import S1.WriteFailure

abstract class MailSupport {

    companion object {
        /**
         * The six string constants below are bundle keys plus one subtype value; buildSignInBundle
         * writes each of them exactly once.
         */
        private const val CLIENT_ID_KEY: String =
            "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID"

        private const val NONCE_KEY: String =
            "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE"

        private const val HOSTED_DOMAIN_FILTER_KEY: String =
            "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER"

        private const val AUTO_SELECT_ENABLED_KEY: String =
            "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED"

        private const val GOOGLE_ID_TOKEN_SUBTYPE_KEY: String =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE"

        private const val SIWG_CREDENTIAL_SUBTYPE: String =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"

        /**
         * Creates the bundle passed to the Google sign-in request, with no nonce, no hosted domain filter and
         * auto select enabled.
         *
         * @param serverClientId the server client id of the app
         */
        @JvmStatic
        fun buildSignInBundle(serverClientId: String?): Bundle {
            return Bundle().apply {
                putString(CLIENT_ID_KEY, serverClientId)
                // The nonce and hosted domain filter are written as explicit null entries rather
                // than left out, so both keys are present in the bundle with null values.
                putString(NONCE_KEY, null)
                putString(HOSTED_DOMAIN_FILTER_KEY, null)
                putBoolean(AUTO_SELECT_ENABLED_KEY, true)
                putString(GOOGLE_ID_TOKEN_SUBTYPE_KEY, SIWG_CREDENTIAL_SUBTYPE)
            }
        }

        /**
         * Parses an error string of the form CODE or CODE:message into a Status via toStatus. Null
         * or empty input gives code 17499 with no message. Only the first colon splits, so
         * "TOKEN_EXPIRED : gone: now" becomes code "TOKEN_EXPIRED" and message "gone: now" after
         * trimming, which maps to Status(17021, "gone: now").
         */
        @JvmStatic
        fun parseStatus(error: String?): Status {
            val status: Status
            if (error == null || TextUtils.isEmpty(error)) {
                status =
                    Status(17499, null, null, null)
            } else {
                // Drop whitespace around the separator character.
                val parts = error.split(":".toRegex(), limit = 2).toTypedArray()
                // The predicate it <= ' ' strips spaces and also every control character at both
                // ends, not only blanks.
                parts[0] = parts[0].trim { it <= ' ' }
                if (parts.size > 1 && parts[1] != null) {
                    parts[1] = parts[1].trim { it <= ' ' }
                }

                // A one-element list means the input had no colon, so toStatus receives a null
                // message.
                val formattedArgs: List<String> = listOf(*parts)
                status =
                    if (formattedArgs.size > 1) toStatus(
                        formattedArgs[0],
                        formattedArgs[1]
                    ) else toStatus(formattedArgs[0], null)
            }

            return status
        }

        /**
         * Maps a server error code name to a numeric status code. Several names share one code;
         * for example USER_NOT_FOUND and EMAIL_NOT_FOUND both give 17011, and TIMEOUT and
         * "<<Network Error>>" both give 17020. Matching is exact and case-sensitive, so any name
         * that is not listed, including a lowercase variant, falls to 17499.
         */
        @JvmStatic
        fun toStatus(statusCode: String, statusMessage: String?): Status {
            val rawStatusCode: Int
            rawStatusCode = when (statusCode) {
                "USER_CANCELLED" -> 18001
                "INVALID_RECIPIENT_EMAIL" -> 17033
                "WEB_CONTEXT_ALREADY_PRESENTED" -> 17057
                "INTERNAL_SUCCESS_SIGN_OUT" -> 17091
                "INVALID_IDP_RESPONSE", "INVALID_LOGIN_CREDENTIALS", "INVALID_PENDING_TOKEN" -> 17004
                "DYNAMIC_LINK_NOT_ACTIVATED" -> 17068
                "QUOTA_EXCEEDED" -> 17052
                "WEB_NETWORK_REQUEST_FAILED" -> 17061
                "INVALID_RECAPTCHA_VERSION" -> 17206
                "RECAPTCHA_NOT_ENABLED" -> 17200
                "EXPIRED_OOB_CODE" -> 17029
                "UNAUTHORIZED_DOMAIN" -> 17038
                "INVALID_OOB_CODE" -> 17030
                "MISSING_EMAIL" -> 17034
                "INVALID_CODE" -> 17044
                "INVALID_HOSTING_LINK_DOMAIN" -> 17214
                "TOKEN_EXPIRED" -> 17021
                "INVALID_TENANT_ID" -> 17079
                "ALTERNATE_CLIENT_IDENTIFIER_REQUIRED" -> 18002
                "INVALID_SESSION_INFO" -> 17046
                "SECOND_FACTOR_EXISTS" -> 17087
                "INVALID_EMAIL", "INVALID_IDENTIFIER" -> 17008
                "ADMIN_ONLY_OPERATION" -> 17085
                "MISSING_OR_INVALID_NONCE" -> 17094
                "INVALID_CERT_HASH" -> 17064
                "NO_SUCH_PROVIDER" -> 17016
                "MFA_ENROLLMENT_NOT_FOUND" -> 17084
                "MISSING_PASSWORD" -> 17035
                "CREDENTIAL_TOO_OLD_LOGIN_AGAIN" -> 17014
                "TIMEOUT", "<<Network Error>>" -> 17020
                "INVALID_REQ_TYPE" -> 17207
                "INVALID_RECAPTCHA_ACTION" -> 17203
                "OPERATION_NOT_ALLOWED", "PASSWORD_LOGIN_DISABLED" -> 17006
                "WEB_INTERNAL_ERROR" -> 17062
                "SECOND_FACTOR_LIMIT_EXCEEDED" -> 17088
                "MISSING_MFA_ENROLLMENT_ID" -> 17082
                "USER_NOT_FOUND", "EMAIL_NOT_FOUND" -> 17011
                "CAPTCHA_CHECK_FAILED" -> 17056
                "WEAK_PASSWORD" -> 17026
                "UNSUPPORTED_FIRST_FACTOR" -> 17089
                "INVALID_SENDER" -> 17032
                "MISSING_PHONE_NUMBER" -> 17041
                "INVALID_DYNAMIC_LINK_DOMAIN" -> 17074
                "MISSING_MFA_PENDING_CREDENTIAL" -> 17081
                "UNSUPPORTED_PASSTHROUGH_OPERATION" -> 17095
                "EMAIL_EXISTS" -> 17007
                "INVALID_ID_TOKEN" -> 17017
                "WEB_STORAGE_UNSUPPORTED" -> 17065
                "MISSING_CLIENT_TYPE" -> 17204
                "MISSING_RECAPTCHA_VERSION" -> 17205
                "UNVERIFIED_EMAIL" -> 17086
                "REJECTED_CREDENTIAL" -> 17075
                "INVALID_MFA_PENDING_CREDENTIAL" -> 17083
                "INVALID_VERIFICATION_PROOF" -> 17049
                "INVALID_PROVIDER_ID" -> 17071
                "CREDENTIAL_MISMATCH" -> 17002
                "WEB_CONTEXT_CANCELED" -> 17058
                "REQUIRES_SECOND_FACTOR_AUTH" -> 17078
                "MISSING_CLIENT_IDENTIFIER" -> 17093
                "INVALID_MESSAGE_PAYLOAD" -> 17031
                "RESET_PASSWORD_EXCEED_LIMIT", "TOO_MANY_ATTEMPTS_TRY_LATER" -> 17010
                "INVALID_CUSTOM_TOKEN" -> 17000
                "INVALID_PASSWORD" -> 17009
                "INVALID_RECAPTCHA_TOKEN" -> 17202
                "SESSION_EXPIRED" -> 17051
                "MISSING_CODE" -> 17043
                "FEDERATED_USER_ID_ALREADY_LINKED" -> 17025
                "MISSING_RECAPTCHA_TOKEN" -> 17201
                "USER_DISABLED" -> 17005
                "INVALID_PHONE_NUMBER" -> 17042
                "INVALID_APP_CREDENTIAL" -> 17028
                "MISSING_CONTINUE_URI" -> 17040
                "MISSING_SESSION_INFO" -> 17045
                "EMAIL_CHANGE_NEEDS_VERIFICATION" -> 17090
                "UNSUPPORTED_TENANT_OPERATION" -> 17073
                else -> 17499
            }
            // Unknown codes keep the raw code text in the message.
            return when (rawStatusCode) {
                // With no message, the code text itself becomes the message, so an unknown "FOO"
                // yields Status(17499, "FOO"). With a message, the code, ":" and the message are
                // handed to the helper to build it. Known codes keep the caller's message
                // unchanged.
                17499 -> if (statusMessage != null) Status(
                    rawStatusCode,
                    com.google.android.gms.internal.measurement.a_2.j(statusCode, ":", statusMessage),
                    null,
                    null
                ) else Status(rawStatusCode, statusCode, null, null)
                else -> Status(rawStatusCode, statusMessage, null, null)
            }
        }

        /**
         * Sizes the pool to the processor count minus one, clamped to the range 2..4. One CPU
         * gives max(2, min(0, 4)) = 2, four CPUs give 3, and sixteen CPUs give 4. The flag is
         * passed unchanged to the thread factory.
         */
        @JvmStatic
        fun newThreadPool(useOwnThreadGroup: Boolean): ExecutorService {
            val threadFactory = a1.c_2(useOwnThreadGroup)
            val threadCount =
                max(2, min(Runtime.getRuntime().availableProcessors() - 1, 4))
            return Executors.newFixedThreadPool(threadCount, threadFactory)
        }

        /**
         * Turns a provider source into a draft plan. StagingRoute maps to NoUpdatePlan. A
         * PresentRecord becomes a DraftPlan only if all of these hold: a positive message id, a
         * valid "jmd-" transaction id, an update time that is a whole number of seconds and at
         * least 1000 ms, a lowercase 64-character hex body hash, and, when present, a valid image
         * fingerprint. Any failed check gives null.
         */
        @JvmStatic
        fun toRecord(origin: ProviderSource): ComposerDraft? {
            val definition: ComposerDraft? = when (origin) { StagingRoute -> NoUpdatePlan; is PresentRecord ->
                {
                    val revision = origin.revision
                    val messageId = revision.messageId
                    // A message id of 0 or below leaves textDraft null, which makes the whole
                    // result null below.
                    val textDraft = if (messageId > 0L) {
                        val raw = revision.transactionId.value
                        // Transaction ids carry a "jmd-" (draft) or "jm-" (outgoing) prefix.
                        val transactionId = when {
                            raw == null -> null
                            // substring(4) removes the "jmd-" prefix; for "jmd-abc" the remainder
                            // "abc" must pass TransactionIdFormat, or the id becomes null.
                            raw.startsWith("jmd-") -> raw.substring(4).takeIf { TransactionIdFormat.isValid(it) }
                                ?.let { MmsTransactionId(DraftKind.DRAFT, it) }
                            // Outgoing "jm-" ids parse here but are rejected just below, because
                            // only the DRAFT kind produces a TextDraftRevision.
                            raw.startsWith("jm-") -> raw.substring(3).takeIf { TransactionIdFormat.isValid(it) }
                                ?.let { MmsTransactionId(DraftKind.OUTGOING, it) }
                            else -> null
                        }
                        // The revision stores the wire form from toWireString, not the raw string
                        // that was read.
                        if (transactionId != null && transactionId.kind == DraftKind.DRAFT) TextDraftRevision(
                            transactionId.toWireString(),
                            messageId
                        ) else null
                    } else null
                    // Update times must be whole seconds.
                    if (textDraft != null && origin.updatedAtMillis >= 1000L && origin.updatedAtMillis % 1000L == 0L) {
                        // Reached only with a text draft and an update time such as 5000 ms; a
                        // time of 999 or 1500 has already produced null.
                        val bodyHex = origin.bodySha256.value
                        // A SHA-256 digest as 64 lowercase hex characters.
                        val bodyRevision =
                            if (bodyHex != null && bodyHex.length == 64 &&
                                bodyHex.all { it in '0'..'9' || it in 'a'..'f' }
                            ) MmsTextDraftBodyHash(bodyHex) else null
                        // Uppercase hex, non-hex characters or a length other than 64 leave
                        // bodyRevision null, and the result is then null.
                        if (bodyRevision != null) {
                            val imageFingerprint = origin.imageFingerprint
                            var imageDraft: DraftAttachmentFingerprint? = null
                            if (imageFingerprint != null) {
                                // The size bound is inclusive: 8388608 bytes passes, while 0 and
                                // 8388609 fail.
                                val lengthBytes = imageFingerprint.lengthBytes
                                val imageHex = imageFingerprint.sha256.value
                                // Images are JPEGs of at most 8 MiB.
                                if (DraftValidation.supportedImageMimeTypes.contains("image/jpeg") &&
                                    lengthBytes in 1..8388608 &&
                                    imageHex != null && imageHex.length == 64 &&
                                    imageHex.all { it in '0'..'9' || it in 'a'..'f' }
                                ) {
                                    imageDraft = DraftAttachmentFingerprint(lengthBytes, imageHex)
                                }
                                // A fingerprint that is present but fails the checks returns null
                                // from toRecord itself, not just from this branch, so one bad
                                // image discards the whole record.
                                if (imageDraft == null) return null
                            }
                            // This gives an empty list when there is no image and a one-item list
                            // otherwise.
                            val imageFingerprints = listOfNotNull(imageDraft)
                            DraftPlan(
                                textDraft,
                                origin.updatedAtMillis,
                                bodyRevision,
                                imageFingerprints,
                            )
                        } else null
                    } else null
                }
            }
            return definition
        }

        /**
         * Normalizes the recipients, then derives an owner binding from the thread id and
         * recipient list. Only a DerivedBinding produces a ReadyLeaseState. Each of the other
         * three binding outcomes becomes an InvalidLeaseState carrying a DraftInvalidInput on
         * "recipients". A normalization failure passes its own reason through.
         */
        @JvmStatic
        fun validateRecipients(
            input: ThreadRecipients,
        ): LeaseState {
            return when (val conversation = DraftValidation.normalizeRecipients(input)) {
                is Success -> {
                    val rawRecipients = conversation.value
                    val threadId = rawRecipients.threadId
                    val recipients = rawRecipients.recipients
                    val recipientSet = ImageOwnerKeys.targetBinding(threadId, recipients)
                    when (recipientSet) {
                        is DerivedBinding -> {
                            val binding = recipientSet.binding
                            // The target is rebuilt from the normalized thread id and recipients,
                            // not the caller's input, and pairs them with the owner computed from
                            // the same binding.
                            ReadyLeaseState(
                                GroupMmsLeaseTarget(
                                    ThreadRecipients(threadId, recipients),
                                    binding,
                                    ImageOwnerKeys.conversationOwner(binding),
                                ),
                            )
                        }
                        InvalidRecipientSet -> InvalidLeaseState(
                            DraftInvalidInput(
                                "recipients",
                                "The normalized recipient set is invalid"
                            )
                        )
                        MalformedRecipients -> InvalidLeaseState(
                            DraftInvalidInput(
                                "recipients",
                                "The normalized recipient set contains malformed Unicode"
                            )
                        )
                        LeaseBoundExceeded -> InvalidLeaseState(
                            DraftInvalidInput(
                                "recipients",
                                "The normalized recipient set exceeds the lease bound"
                            )
                        )
                    }
                }
                is WriteFailure -> InvalidLeaseState(conversation.reason)
            }
        }

        /**
         * Encodes text as UTF-8 with a fresh encoder. Such an encoder reports malformed input,
         * such as an unpaired surrogate, by throwing CharacterCodingException instead of replacing
         * it. That case and any encoding longer than 32768 bytes both give null; exactly 32768
         * bytes is accepted.
         */
        @JvmStatic
        fun toUtf8Text(text: String): ProviderBody? {
            val encoding: Any = run {
                val data = try {
                    val encoded = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text))
                    // The returned buffer can be larger than its contents, so only the remaining()
                    // bytes are copied out.
                    ByteArray(encoded.remaining()).also { encoded.get(it) }
                } catch (e: CharacterCodingException) {
                    return@run TextEncodingFailed
                }
                if (data.size > 32768) TextTooLong else EncodedText(ProviderBody(text, data))
            }
            // TextEncodingFailed and TextTooLong both fail the as? cast, so each of them comes
            // back as null.
            return (encoding as? EncodedText)?.body
        }

        /**
         * Builds a TransferPlan from an MMS draft for the given subscription and time. The checks
         * run in order, and each one returns null on failure. The thread id and recipients must
         * equal those passed in, and at least one part must exist. The transaction id must be a
         * "jmd-" draft id that OperationToken accepts. The promotion key must be 32 bytes.
         * Identity, whole-second update time, UTF-8 body and JPEG fingerprint must all convert.
         * Only the first part is fingerprinted.
         */
        @JvmStatic
        fun createRequest(
            message: MmsDraftMessage,
            recipients: ThreadRecipients,
            subscriptionId: Int,
            nowMs: Long
        ): TransferPlan? {
            val parts = message.parts
            val attachment = parts.firstOrNull()
            if (message.threadId != recipients.threadId) return null
            val recipientList = recipients.recipients
            // An empty parts list gives a null attachment, so the method ends here.
            if (message.recipients != recipientList || attachment == null) return null
            val revision = message.revision
            val raw = revision.transactionId
            // Transaction ids carry a "jmd-" (draft) or "jm-" (outgoing) prefix.
            val transactionId = when {
                raw == null -> null
                raw.startsWith("jmd-") -> raw.substring(4).takeIf { TransactionIdFormat.isValid(it) }
                    ?.let { MmsTransactionId(DraftKind.DRAFT, it) }
                raw.startsWith("jm-") -> raw.substring(3).takeIf { TransactionIdFormat.isValid(it) }
                    ?.let { MmsTransactionId(DraftKind.OUTGOING, it) }
                else -> null
            } ?: return null
            if (transactionId.kind != DraftKind.DRAFT) return null
            val id = transactionId.id
            // An IllegalArgumentException from OperationToken is turned into null instead of
            // propagating.
            val operationToken = try {
                OperationToken(id)
            } catch (e: IllegalArgumentException) {
                null
            } ?: return null
            val text = message.text
            // The promotion is built from the id without its prefix, the recipients, the text and
            // every part, not only the first.
            val promotion = PromotionTokens.buildPromotion(
                id,
                recipientList,
                text,
                parts,
            ) ?: return null
            val digestBytes = promotion.key.toByteArray()
            // A key of any length other than 32 bytes ends the request, so ManifestDigest only
            // ever receives 32 bytes.
            if (digestBytes.size != 32) return null
            val digest = ManifestDigest(digestBytes)
            val identity = toIdentity(revision) ?: return null
            val updatedAtMillis = message.updatedAtMillis
            // This is the same rule as in toRecord: 3000 passes, while 3500 or 0 return null.
            if (updatedAtMillis < 1000L || updatedAtMillis % 1000L != 0L) return null
            // toUtf8Text returns null for malformed text or for text that encodes to more than
            // 32768 bytes.
            val canonicalBody = toUtf8Text(text) ?: return null
            val fingerprint = toImageMetadata(attachment) ?: return null
            // runCatching turns any exception from the TransferPlan constructor into null as well.
            return runCatching {
                TransferPlan(
                    operationToken,
                    digest,
                    identity,
                    message.updatedAtMillis,
                    canonicalBody,
                    fingerprint,
                    subscriptionId,
                    nowMs,
                )
            }.getOrNull()
        }

        /**
         * Wraps the revision's transaction id in ComposerImageTransactionId and pairs it with the
         * same message id. A null id, or an id the constructor rejects with
         * IllegalArgumentException, gives null. The raw string is passed as it is, with no prefix
         * removed here.
         */
        @JvmStatic
        fun toIdentity(revision: TextDraftRevision): ComposerImageRevision? {
            val rawTransactionId = revision.transactionId
            val transactionId = if (rawTransactionId != null) {
                try {
                    ComposerImageTransactionId(rawTransactionId)
                } catch (e: IllegalArgumentException) {
                    null
                }
            } else null
            if (transactionId == null) return null
            return ComposerImageRevision(
                messageId = revision.messageId,
                transactionId = transactionId,
            )
        }

        /**
         * Fingerprints an attachment only when its mime is exactly "image/jpeg" and JpegParser
         * returns metadata. The result holds the byte count, the TokenEncoder form of the SHA-256
         * of the bytes, and the parsed width and height. Any other mime, such as "image/png" or
         * "IMAGE/JPEG", or a JPEG the parser cannot read, gives null.
         */
        @JvmStatic
        fun toImageMetadata(
            imageFingerprint: DraftAttachment,
        ): ComposerImageFingerprint? {
            val mime = imageFingerprint.mime
            if (mime == "image/jpeg") {
                val data = imageFingerprint.bytes()
                val metadata = JpegParser.parse(mime, data)
                if (metadata != null) {
                    // The hash covers the bytes exactly as read, so the same picture encoded again
                    // with different bytes gets a different fingerprint.
                    val sha256 = MessageDigest.getInstance("SHA-256").digest(data)
                    require(sha256.size * 2 == 64)
                    val imageSha256 = ImageSha256(TokenEncoder.encode(sha256))
                    return ComposerImageFingerprint(data.size, imageSha256, metadata.width, metadata.height)
                }
            }
            return null
        }

        /**
         * Turns a write output into a DraftKey only when its transaction id has the "jmd-" prefix
         * and a valid id. Outgoing "jm-" ids, unprefixed ids and null all give null. The key holds
         * the toWireString form of the parsed id.
         */
        @JvmStatic
        fun toResult(record: ComposerImageWriteOutput): DraftKey? {
            val raw = record.transactionId.value
            // Transaction ids carry a "jmd-" (draft) or "jm-" (outgoing) prefix.
            val transaction = when {
                raw == null -> null
                raw.startsWith("jmd-") -> raw.substring(4).takeIf { TransactionIdFormat.isValid(it) }
                    ?.let { MmsTransactionId(DraftKind.DRAFT, it) }
                raw.startsWith("jm-") -> raw.substring(3).takeIf { TransactionIdFormat.isValid(it) }
                    ?.let { MmsTransactionId(DraftKind.OUTGOING, it) }
                else -> null
            }
            if (transaction == null || transaction.kind != DraftKind.DRAFT)
                return null
            require(transaction.kind == DraftKind.DRAFT)
            return DraftKey(transaction.toWireString())
        }

        /**
         * Builds a PresentRecord, the same type toRecord accepts. It holds the identity from
         * toIdentity, the update time, the SHA-256 of the UTF-8 body and, when there is exactly
         * one attachment, its JPEG fingerprint. More than one part gives null, and no parts gives
         * a record without an image.
         */
        @JvmStatic
        fun toPresentRecord(message: MmsDraftMessage): PresentRecord? {
            val revision = toIdentity(message.revision) ?: return null
            val body = toUtf8Text(message.text) ?: return null
            val parts = message.parts
            // This check runs before any attachment is read, so a message with two parts is
            // rejected without hashing anything.
            if (parts.size > 1) return null
            val attachment = parts.firstOrNull()
            val imageFingerprint = if (attachment != null) {
                toImageMetadata(attachment) ?: return null
            } else null
            return PresentRecord(revision, message.updatedAtMillis, body.sha256, imageFingerprint)
        }

        /**
         * Returns true at the first char that is a letter or has a code of 128 or more. For
         * example, "123-45" gives false, while "12a" and "é" give true. Empty text gives false.
         */
        @JvmStatic
        fun containsLetterOrNonAscii(text: String): Boolean {
            for (c in text) {
                if (c.code >= 128 || Character.isLetter(c)) {
                    return true
                }
            }
            return false
        }

        // Directions are View.FOCUS_LEFT (17), FOCUS_UP (33), FOCUS_RIGHT (66) and FOCUS_DOWN (130).
        @JvmStatic
        fun firstRectBeatsSecond(direction: Int, source: Rect, first: Rect, second: Rect): Boolean {
            // Decides whether first is a better focus target than second when moving from source.
            // First must lie in source's beam and second must not. If second reaches back over
            // source's leading edge, first wins in any direction. Otherwise left and right still
            // return true, while up and down compare gaps. For example, moving down from source
            // bottom 100, first top 110 gives a gap of 10 and second bottom 150 gives 50, so first
            // wins.
            val firstInBeam = beamsOverlap(direction, source, first)
            if (beamsOverlap(direction, source, second) || !firstInBeam) {
                return false
            }
            // For example, with 66 (right), second is not ahead when source.right > second.left,
            // meaning the two overlap horizontally.
            val secondNotAhead = when (direction) {
                17 -> source.left < second.right
                33 -> source.top < second.bottom
                66 -> source.right > second.left
                130 -> source.bottom > second.top
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            if (secondNotAhead) {
                return true
            }
            if (direction == 17 || direction == 66) {
                return true
            }
            // Only up and down reach this point; first's near-edge gap is compared with the
            // distance to second's far edge.
            val distance = majorAxisDistance(direction, source, first)
            val farEdgeDistance = when (direction) {
                17 -> source.left - second.left
                33 -> source.top - second.top
                66 -> second.right - source.right
                130 -> second.bottom - source.bottom
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            // The max(1, ...) means a far-edge gap of 0 still lets a touching first win, because 0
            // < 1.
            return distance < max(1, farEdgeDistance)
        }

        @JvmStatic
        fun beamsOverlap(direction: Int, source: Rect, rect: Rect): Boolean {
            return when (direction) {
                17, 66 -> rect.bottom >= source.top && rect.top <= source.bottom
                33, 130 -> rect.right >= source.left && rect.left <= source.right
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
        }

        @JvmStatic
        fun throwIfNull(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }

        @JvmStatic
        fun convertDuration(value: Double, sourceUnit: DurationUnit, targetUnit: DurationUnit): Double {
            val targetTimeUnit = targetUnit.toTimeUnit()
            val sourceTimeUnit = sourceUnit.toTimeUnit()
            val sourceInTargets = targetTimeUnit.convert(1L, sourceTimeUnit)
            if (sourceInTargets > 0L) {
                return value * sourceInTargets
            }
            return value / sourceTimeUnit.convert(1L, targetTimeUnit)
        }

        @JvmStatic
        fun convertDuration(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
            return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
        }

        @JvmStatic
        fun createInstance(modelClass: Class<*>): ViewModel {
            val declaredConstructor: Constructor<*> = try {
                modelClass.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
            // getDeclaredConstructor also finds private and protected constructors, which is why a
            // separate public check is needed.
            if (!Modifier.isPublic(declaredConstructor.modifiers)) {
                throw RuntimeException("Cannot create an instance of $modelClass")
            }
            try {
                return declaredConstructor.newInstance() as ViewModel
            } catch (e: InstantiationException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
        }

        @JvmStatic
        fun <E : Enum<E>> enumEntriesOf(entries: Array<E>) = X4.c_2(entries)

        @JvmStatic
        fun getDrawable(context: Context, resId: Int): Drawable? {
            return m.H0_2.b().c(context, resId)
        }

        @JvmStatic
        fun emojiConsistencySet(): Set<*> {
            try {
                val result = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.EMPTY_SET
                // A result that is not a Set throws ClassCastException, and the catch below turns
                // that into the empty set too.
                val set = result as Set<*>
                // Every entry has to be a code point sequence.
                for (item in set) {
                    if (item !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            } catch (e: Throwable) {
                return Collections.EMPTY_SET
            }
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T : Any> javaClassOf(kClass: KClass<T>): Class<T> {
            return (kClass as ClassBasedDeclarationContainer).jClass as Class<T>
        }

        @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        @JvmStatic
        fun <T : Any> javaObjectTypeOf(kClass: KClass<T>): Class<T> {
            val type = (kClass as ClassBasedDeclarationContainer).jClass
            if (type.isPrimitive) {
                when (type.name) {
                    "double" -> return java.lang.Double::class.java as Class<T>
                    "int" -> return java.lang.Integer::class.java as Class<T>
                    "byte" -> return java.lang.Byte::class.java as Class<T>
                    "char" -> return java.lang.Character::class.java as Class<T>
                    "long" -> return java.lang.Long::class.java as Class<T>
                    "void" -> return java.lang.Void::class.java as Class<T>
                    "boolean" -> return java.lang.Boolean::class.java as Class<T>
                    "float" -> return java.lang.Float::class.java as Class<T>
                    "short" -> return java.lang.Short::class.java as Class<T>
                }
            }
            return type as Class<T>
        }

        @JvmStatic
        fun <T> getOrDefault(preferences: Preferences, key: Preferences.Key<T>, default: Serializable?): Any? {
            return preferences[key] ?: default
        }

        @JvmStatic
        fun isCandidateInDirection(direction: Int, source: Rect, dest: Rect): Boolean {
            return when (direction) {
                17 -> (source.right > dest.right || source.left >= dest.right) && source.left > dest.left
                33 -> (source.bottom > dest.bottom || source.top >= dest.bottom) && source.top > dest.top
                66 -> (source.left < dest.left || source.right <= dest.left) && source.right < dest.right
                130 -> (source.top < dest.top || source.bottom <= dest.top) && source.bottom < dest.bottom
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
        }

        // UTF-8 continuation bytes are 0x80..0xBF, i.e. -128..-65 as signed bytes.
        @JvmStatic
        fun isNotContinuationByte(value: Byte): Boolean {
            // -65 itself (0xBF) is a continuation byte and returns false, while -64 (0xC0) and
            // every ASCII byte return true.
            return value > -65
        }

        @JvmStatic
        fun majorAxisDistance(direction: Int, source: Rect, dest: Rect): Int {
            val distance = when (direction) {
                17 -> source.left - dest.right
                33 -> source.top - dest.bottom
                66 -> dest.left - source.right
                130 -> dest.top - source.bottom
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            return max(0, distance)
        }

        @JvmStatic
        fun minorAxisDistance(direction: Int, source: Rect, dest: Rect): Int {
            return when (direction) {
                17, 66 -> abs(source.height() / 2 + source.top - (dest.height() / 2 + dest.top))
                33, 130 -> abs(source.width() / 2 + source.left - (dest.width() / 2 + dest.left))
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
        }

        @JvmStatic
        fun parseRange(element: JsonElement?): NumericRange? {
            if (element == null) {
                return null
            }
            val json = element.jsonObject
            return NumericRange(
                json.getValue("min").jsonPrimitive.double,
                json.getValue("max").jsonPrimitive.double,
                json["step"]?.jsonPrimitive?.double,
            )
        }
    }

    /**
     * Receives the current input filters and returns the array to use in their place.
     */
    abstract fun transformFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun setTransformEnabled(enabled: Boolean)

    abstract fun setEnabled(enabled: Boolean)
}
