package app.mms.draft

import app.mms3.DecodedAddress
import addressing.DecodedValue
import addressing.InsertAddressToken
import addressing.MalformedAddress
import addressing.MalformedBytes
import addressing.MissingCharset
import addressing.RecipientInsertAddressToken
import addressing.UnsupportedCharset
import android.content.Context
import android.net.Uri
import com.google.common.util.concurrent.ListenableFuture
import app.draft.DeliveryStatus
import app.draft.DispatchState
import dispatch.Operation
import encoding.MmsCharsets
import identity.IdentityBounds
import mms.AddressBoundExceeded
import app.mms2.AddressErrorKind
import app.mms2.AddressHeaderField
import mms.AddressParseFailure
import app.mms2.AddressParseResult
import mms.AddressParseSuccess
import mms.AddressRecordFailure
import mms.AddressRecordResult
import mms.AddressRecordSuccess
import app.mms2.DraftErrorReason
import app.mms2.InvalidAddress
import app.mms2.ManagedProfileSupport
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftPromotionSource
import app.mms2.MmsTextDraftRepository
import mms.NormalizationFailed
import app.mms2.Normalized
import app.mms2.OwnedDraftCandidate
import app.mms2.ParsedAddressRecord
import app.mms2.PreparedMmsTextDraftTarget
import app.mms2.ProviderRejectedError
import mms.RecipientKeys
import app.mms2.RecipientMismatchError
import mms.StagedDraft
import app.mms2.StagedDraftFailure
import mms.StagedDraftFound
import app.mms2.StagedDraftMissing
import sessions.SessionRepository
import sessions.SessionRepositoryHost
import sessions.SessionRepositoryProvider
import staging.StagingStore
import util.AppContainer
import util.Texts
import java.io.FileInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets

abstract class DraftPromoter {
    companion object {
        @JvmField
        var cachedFlag: Boolean? = null

        lateinit var sharedSessionRepository: SessionRepository

        @JvmStatic
        fun String.isCallTo(label: String): Boolean =
            startsWith("$label(") && endsWith(")")

        /**
         * CLEANUP_PENDING counts as pending only while the delivery status is still
         * SUBMISSION_UNCERTAIN.
         */
        @JvmStatic
        fun Operation.isSubmissionPending(): Boolean =
            dispatchState == DispatchState.DISPATCHING ||
                dispatchState == DispatchState.DISPATCHED ||
                dispatchState == DispatchState.SUBMISSION_UNCERTAIN ||
                (
                    dispatchState == DispatchState.CLEANUP_PENDING &&
                        deliveryStatus == DeliveryStatus.SUBMISSION_UNCERTAIN
                )

        @JvmStatic
        fun String.isPlainOrSmilType(): Boolean =
            this == "text/plain" || this == "application/smil"

        @JvmStatic
        fun arrayRangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
            // Both ranges must lie within their arrays, or this throws
            // ArrayIndexOutOfBoundsException. A byteCount of zero returns true.
            for (i in 0 until byteCount) {
                if (a[i + aOffset] != b[i + bOffset]) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun log2Exact(x: Int): Int {
            val mode = RoundingMode.UNNECESSARY
            if (x <= 0) {
                throw IllegalArgumentException("x ($x) must be > 0")
            }
            when (mode) {
                RoundingMode.UNNECESSARY -> {
                    // x and (x - 1) clears the lowest set bit, so the result is zero only for
                    // powers of two. For example, 8 and 7 is 0, but 12 and 11 is 8.
                    if (!(x > 0 && (x and (x - 1)) == 0)) {
                        throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                    }
                }

                RoundingMode.DOWN, RoundingMode.FLOOR -> Unit

                RoundingMode.UP, RoundingMode.CEILING ->
                    return 32 - Integer.numberOfLeadingZeros(x - 1)

                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val leadingZeros = Integer.numberOfLeadingZeros(x)
                    // 0xB504F333 (floor of 2^31.5) shifted marks the midpoint between adjacent powers of two.
                    return 31 - leadingZeros + (((-1257966797) ushr leadingZeros) - x ushr 31)
                }

                else -> throw AssertionError()
            }
            // This gives the floor of log2. For example, 8 has 28 leading zeros, so the result is
            // 31 - 28 = 3.
            return 31 - Integer.numberOfLeadingZeros(x)
        }

        @JvmStatic
        fun badPositionIndex(index: Int, size: Int, desc: String): String {
            // A negative index is reported before the size is validated.
            if (index < 0) {
                return Texts.formatTemplate("%s (%s) must not be negative", desc, index)
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return Texts.formatTemplate("%s (%s) must not be greater than size (%s)", desc, index, size)
        }

        @JvmStatic
        fun copyKey(draft: StagedDraft): String = "jenna-copy-v1:${draft.row.sourceKey}"

        @JvmStatic
        fun mapReadOnly(context: Context, uri: Uri): MappedByteBuffer? {
            val contentResolver = context.contentResolver
            return try {
                // A null descriptor and any IOException both yield null. Other exceptions
                // propagate.
                contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
                    if (descriptor == null) {
                        return null
                    }
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel = stream.channel
                        val size = channel.size()
                        // The mapping stays valid after the stream and channel are closed by use.
                        channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (e: IOException) {
                null
            }
        }

        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun managedProfileSupported(
            sdkInt: Int,
            legacySupported: Boolean,
            isManagedProfile: Boolean?,
        ): ManagedProfileSupport = when {
            // On SDK 30 and above a null managed-profile flag gives UNAVAILABLE. The legacy flag
            // is consulted only on SDK 29, and anything lower is UNAVAILABLE.
            sdkInt >= 30 && isManagedProfile == true -> ManagedProfileSupport.MANAGED_PROFILE
            sdkInt >= 30 && isManagedProfile == false -> ManagedProfileSupport.SUPPORTED
            sdkInt == 29 && legacySupported -> ManagedProfileSupport.SUPPORTED
            else -> ManagedProfileSupport.UNAVAILABLE
        }

        @JvmStatic
        fun checkArgument(expression: Boolean, template: String, arg: Any?) {
            if (!expression) {
                throw IllegalArgumentException(Texts.formatTemplate(template, arg))
            }
        }

        @JvmStatic
        fun parseAddress(label: String, address: String?): AddressParseResult {
            // Checks run in order: missing, then bound on the raw input, then normalization. The
            // bound is applied before any normalization shortens the text.
            if (address == null) {
                return AddressParseFailure(InvalidAddress(label, "Address is required"))
            }
            if (!IdentityBounds.isWithinBound(address)) {
                return AddressParseFailure(AddressBoundExceeded(label, "Address exceeds the provider identity bound"))
            }
            return when (val normalization = Texts.normalizeAddress(address)) {
                is Normalized -> AddressParseSuccess(normalization.value, normalization.type)
                is NormalizationFailed -> AddressParseFailure(InvalidAddress(label, normalization.reason))
            }
        }

        @JvmStatic
        fun checkRangeIndexes(startIndex: Int, endIndex: Int, size: Int) {
            // Out-of-range bounds are reported before an inverted range. For example, (5, 3, 10)
            // throws IllegalArgumentException, while (-1, 3, 10) throws IndexOutOfBoundsException.
            if (startIndex < 0 || endIndex > size) {
                throw IndexOutOfBoundsException("startIndex: $startIndex, endIndex: $endIndex, size: $size")
            }
            if (startIndex > endIndex) {
                throw IllegalArgumentException("startIndex: $startIndex > endIndex: $endIndex")
            }
        }

        @JvmStatic
        fun refreshSharedSession() {
            try {
                // The repository is looked up on first use. If the lookup throws, the field stays
                // uninitialized and the next call tries again.
                if (!::sharedSessionRepository.isInitialized) {
                    val container = AppContainer.getInstance()
                    container.ensureUsable()
                    sharedSessionRepository =
                        (container.components.get(SessionRepositoryProvider::class.java) as SessionRepositoryHost)
                            .repositoryProvider.get()
                }
                // Refresh runs only on an active repository. Otherwise the call does nothing.
                if (sharedSessionRepository.isActive) {
                    sharedSessionRepository.refresh()
                    return
                }
            } catch (e: Exception) {
                // Refreshing the shared session is best-effort.
            }
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            // The size is validated only when the index is non-negative.
            val message = if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                Texts.formatTemplate("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                Texts.formatTemplate("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        /**
         * Checks a decoded address against its raw wire form and builds the
         * record for [field], or the failure that rejects it.
         */
        @JvmStatic
        fun toAddressRecord(
            field: AddressHeaderField,
            label: String,
            decoded: DecodedAddress,
        ): AddressRecordResult {
            val normalizedValue = decoded.normalized
            val rawBytes = decoded.rawBytes
            val decodeResult = decoded.decodeResult
            if (normalizedValue != null) {
                return when (val parsed = parseAddress(label, normalizedValue)) {
                    is AddressParseSuccess -> {
                        val normalized = parsed.normalized
                        val charset = decoded.charset
                        val type = decoded.type
                        val rawText = decoded.rawText
                        if (charset == null) {
                            // The printable check and the decode both work on this one copy, so
                            // they always see the same bytes.
                            val bytes = rawBytes.copyOf()
                            if (!checkPrintableAsciiSequence(bytes)) {
                                return AddressRecordFailure(
                                    InvalidAddress(label, "Decoded address without charset is not exact printable ASCII"),
                                )
                            }
                            val ascii = String(bytes, StandardCharsets.US_ASCII)
                            // The decoded raw text must equal the wire bytes exactly, not just
                            // normalize to the same value.
                            if (rawText != ascii) {
                                return AddressRecordFailure(
                                    InvalidAddress(label, "Decoded ASCII address does not match its raw wire bytes"),
                                )
                            }
                            val typed = decodeResult as? DecodedValue
                                ?: return AddressRecordFailure(
                                    InvalidAddress(label, "Decoded ASCII address is missing its typed decode result"),
                                )
                            // The typed decode result must agree on both normalized value and
                            // type. Any disagreement falls through to the generic failure below.
                            if (typed.normalized == normalizedValue && typed.type == type) {
                                return when (val reparsed = parseAddress(label, ascii)) {
                                    is AddressParseSuccess ->
                                        if (reparsed.normalized == normalized && (type == null || type == reparsed.type)) {
                                            AddressRecordSuccess(
                                                ParsedAddressRecord(field, parsed.normalized, ascii, null, type = reparsed.type),
                                            )
                                        } else {
                                            AddressRecordFailure(
                                                InvalidAddress(label, "Raw and normalized ASCII address identities disagree"),
                                            )
                                        }

                                    is AddressParseFailure -> AddressRecordFailure(reparsed.failure)
                                }
                            }
                            return AddressRecordFailure(InvalidAddress(label, "Decoded ASCII address fields disagree"))
                        }
                        // Only the lookup's failure matters; the resolved charset is not used.
                        try {
                            // An UnsupportedEncodingException here rejects the address even though
                            // the reparse below might succeed.
                            MmsCharsets.mimeNameFor(charset)
                        } catch (e: UnsupportedEncodingException) {
                            return AddressRecordFailure(
                                InvalidAddress(label, "Decoded address has unsupported charset provenance"),
                            )
                        }
                        if (rawText == null) {
                            return AddressRecordFailure(
                                InvalidAddress(label, "Decoded address is missing its raw textual provenance"),
                            )
                        }
                        // With a charset, the raw text is reparsed and must give the same
                        // identity. The type check runs only when the decoded type is non-null.
                        when (val reparsed = parseAddress(label, rawText)) {
                            is AddressParseSuccess -> when {
                                reparsed.normalized != normalized -> AddressRecordFailure(
                                    InvalidAddress(label, "Raw and normalized address identities disagree"),
                                )

                                type != null && type != reparsed.type -> AddressRecordFailure(
                                    InvalidAddress(label, "Raw and decoded address types disagree"),
                                )

                                else -> AddressRecordSuccess(
                                    ParsedAddressRecord(field, parsed.normalized, rawText, charset, type = reparsed.type),
                                )
                            }

                            is AddressParseFailure -> AddressRecordFailure(reparsed.failure)
                        }
                    }

                    is AddressParseFailure -> AddressRecordFailure(parsed.failure)
                }
            }
            // This point is reached only when no normalized value exists. A DecodedValue here is
            // inconsistent, while token and error results are kept as records with a null identity
            // and the matching error kind.
            val errorKind = when (decodeResult) {
                is DecodedValue -> return AddressRecordFailure(
                    InvalidAddress(label, "Decoded address result has no normalized value"),
                )

                // The plain insert-address-token is accepted only for From, and the recipient
                // variant is accepted only for non-From fields.
                InsertAddressToken -> {
                    if (field != AddressHeaderField.FROM) {
                        return AddressRecordFailure(
                            InvalidAddress(label, "Insert-address-token is valid only for From"),
                        )
                    }
                    AddressErrorKind.INSERT_ADDRESS_TOKEN
                }

                RecipientInsertAddressToken -> {
                    if (field == AddressHeaderField.FROM) {
                        return AddressRecordFailure(
                            InvalidAddress(label, "Recipient insert-address-token cannot be used as From"),
                        )
                    }
                    AddressErrorKind.RECIPIENT_INSERT_ADDRESS_TOKEN
                }

                MissingCharset -> AddressErrorKind.MISSING_CHARSET

                is UnsupportedCharset -> AddressErrorKind.UNSUPPORTED_CHARSET

                is MalformedBytes, is MalformedAddress -> AddressErrorKind.MALFORMED_BYTES_OR_ADDRESS
            }
            // ISO-8859-1 maps each byte to exactly one char, so any raw bytes decode without loss
            // and the text length equals the byte count. The identity bound is then checked on
            // that text.
            val latin1 = String(rawBytes.copyOf(), StandardCharsets.ISO_8859_1)
            if (!IdentityBounds.isWithinBound(latin1)) {
                return AddressRecordFailure(AddressBoundExceeded(label, "Address exceeds the provider identity bound"))
            }
            return AddressRecordSuccess(ParsedAddressRecord(field, null, latin1, decoded.charset, errorKind))
        }

        /**
         * The mask maps signed bytes to 0..255, so any byte of 0x80 or above fails along with
         * control bytes and DEL. This is what makes the US-ASCII decode below lossless.
         */
        private fun checkPrintableAsciiSequence(bytes: ByteArray): Boolean =
            bytes.all { byte -> byte.toInt() and 0xff in 0x20..0x7e }

        @JvmStatic
        fun checkElementsNotNull(count: Int, array: Array<Any?>) {
            // Only the first count slots are checked. Later slots may be null.
            for (i in 0 until count) {
                if (array[i] == null) {
                    throw NullPointerException("at index $i")
                }
            }
        }

        @JvmStatic
        fun buildPromotionEvidence(
            draft: StagedDraft,
            source: MmsTextDraftPromotionSource,
        ): MmsTextDraftPromotionEvidence {
            val threadId = draft.row.threadId
            val recipients = source.recipients
            val addresses = source.addresses
            val addressKey = RecipientKeys.keyOf(addresses)
            // multiplyExact throws ArithmeticException on overflow instead of wrapping. For
            // example, 12 s becomes 12000 ms.
            val dateMillis = Math.multiplyExact(draft.row.dateSeconds, 1000L)
            val createdAt = source.createdAt
            val body = source.body
            return MmsTextDraftPromotionEvidence(threadId, recipients, body, addressKey, dateMillis, createdAt, addresses)
        }

        @JvmStatic
        fun checkEntryNotNull(key: Any?, value: Any?) {
            if (key == null) {
                throw NullPointerException("null key in entry: null=$value")
            }
            if (value == null) {
                throw NullPointerException("null value in entry: $key=null")
            }
        }

        @JvmStatic
        fun checkNonnegative(value: Int, name: String) {
            if (value < 0) {
                throw IllegalArgumentException("$name cannot be negative but was: $value")
            }
        }

        @JvmStatic
        fun checkNotNull(future: ListenableFuture<*>?, template: String, arg: Any?) {
            if (future == null) {
                throw NullPointerException(Texts.formatTemplate(template, arg))
            }
        }

        @JvmStatic
        fun findMatchingStagedDrafts(
            gateway: MmsTextDraftRepository,
            target: PreparedMmsTextDraftTarget,
        ): ArrayList<OwnedDraftCandidate> {
            val selections = StagingStore.listStagedDrafts(gateway, 0L, 65, true, null)
            // One entry beyond the bound is requested so that an incomplete scan is detected.
            if (selections.size > 64) {
                throw ProviderRejectedError("clear MMS draft requires a complete bounded staging scan")
            }
            val matches = ArrayList<OwnedDraftCandidate>()
            // A malformed candidate aborts the whole scan rather than being skipped, while drafts
            // that no longer resolve are ignored.
            for (selection in selections) {
                when (val result = StagingStore.resolveStagedDraft(gateway, selection, 0L)) {
                    is StagedDraftFound -> {
                        val candidate = result.candidate
                        // Only drafts whose address list equals the target recipients count. The
                        // result can hold zero or several candidates.
                        if (candidate.draft.addresses == target.recipients) {
                            matches.add(candidate)
                        }
                    }

                    is StagedDraftMissing -> Unit

                    is StagedDraftFailure -> throw RecipientMismatchError(
                        target.expectedThreadId,
                        result.messageId,
                        DraftErrorReason.MALFORMED_NEWEST,
                        "A potentially matching staged Jenna draft is malformed",
                    )
                }
            }
            return matches
        }

        @JvmStatic
        fun failWithStateError(
            draft: StagedDraft,
            detail: String,
            reason: DraftErrorReason,
        ): Nothing {
            val row = draft.row
            throw RecipientMismatchError(row.threadId, row.id, reason, detail)
        }

        @JvmStatic
        fun failPromotionConflict(
            draft: StagedDraft,
            detail: String,
        ): Nothing = failWithStateError(
            draft,
            detail,
            DraftErrorReason.PROMOTION_STATE_CONFLICT,
        )
    }
}
