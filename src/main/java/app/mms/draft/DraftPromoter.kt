/*
 * Promotes an MMS text draft in the telephony provider from a draft-box row into an outgoing send
 * request, and checks every stored address and part row against durable promotion evidence before
 * and after each write. The sequence has a fixed order: each neutral child is cloned for the
 * selected subscription (advanceClone, promoteChild), image bytes are copied and finalized
 * (copySelectedPromotionImage), the neutral rows are deleted, and publishDraft rewrites the
 * header. Each mutating step is followed by a fresh provider read through buildPromotion or
 * runWithErrorReport, and the resulting progress marker must equal the exact next marker from
 * planPromotion; otherwise the outcome is reported as unknown. The same object also parses
 * retrieved MMS (parseRetrieveConf), clears drafts (clearMmsTextDraft), validates decoded address
 * records, builds selection arguments, and holds small argument, index and platform helpers.
 */
package app.mms.draft

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Path
import android.util.TypedValue
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator
import app.mms2.AbsentHeader
import app.mms2.ChildPromotionMarker
import app.mms2.DraftErrorReason
import app.mms2.DraftOrderException
import app.mms2.DraftPromotion
import app.mms2.DraftRevision
import app.mms2.EndPromotionMarker
import app.mms2.HeaderRole
import app.mms2.NeutralAddressChild
import app.mms2.NeutralPartChild
import app.mms2.NoThreadDraft
import app.mms2.OwnedThreadDraft
import app.mms2.PresentHeader
import app.mms2.PromotionChildren
import app.mms2.PromotionTarget
import app.mms2.ProviderMutationException
import app.mms2.ProviderSession
import app.mms2.ThreadDraft
import app.mms2.ThreadDraftFailure
import app.mms2.UnreadableHeader
import component.SharedComponent
import failures.Failures
import guards.DraftGuards
import kotlinx.coroutines.ensureActive
import pathdata.PathNode
import provider.MmsQueries
import support.SupportUtils
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import android.content.ContentValues
import charset.MmsCharsets
import java.io.UnsupportedEncodingException
import outcome.TextResult
import outcome.TextValue
import app.mms3.CharsetFailure
import app.mms3.DecodedText
import app.mms3.EmptyValue
import app.mms3.OversizedBytes
import app.mms3.UnsupportedCharset
import app.mms3.UnsupportedCharsetName
import app.mms2.AddressFailureResult
import telephony.AddressGroup
import app.mms2.AddressHeaderField
import telephony.ColumnBound
import app.mms2.DraftAddressRow
import telephony.ExactColumnBound
import telephony.Failure
import app.mms2.MmsWriteSubject
import telephony.ParseFailure
import telephony.ParseOutcome
import telephony.ParseSuccess
import app.mms2.ParsedAddressRecord
import telephony.PreparedPart
import app.mms2.PreparedRetrieveWrite
import app.mms2.RetrievedMmsRequest
import app.mms2.SuccessValue
import app.mms2.SuccessfulAddress
import app.mms2.TextDraftPartRow
import android.content.ContentUris
import android.database.SQLException
import android.os.Build
import android.provider.Telephony
import android.view.View
import android.view.Window
import app.compat.WindowApis
import app.messages.MessagingUtils
import app.mms2.DraftCommitOutcomeUnknown
import app.mms2.MmsPartIo
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.NextPromotionMarker
import app.mms2.PartRecord
import app.mms2.PreparedMmsTextDraftTarget
import app.mms2.PromotionIndexMarker
import app.repository.requireAvailableContext
import app.sqlite.SqliteConnection
import app.draft.AttachmentSnapshot
import app.draft.CarrierRequirement
import app.draft.CodecFieldFailure
import app.draft.DraftValidator
import app.draft.Failure
import app.draft.OutgoingMessageDraft
import app.draft.OutgoingMmsCarrierPolicy
import app.draft.OversizeResult
import app.draft.PromotionResult
import app.draft.RejectedList
import app.draft.SendAsMms
import app.draft.SendAsSms
import app.draft.ValidPdu
import app.draft.ValidationFailures
import app.executors.MessagingUtils
import app.mms2.DraftPromotionPlan
import app.mms2.DraftValidation
import app.mms2.PromotionInspection
import app.mms2.PromotionTokens
import app.mms3.EncodeFailure
import app.mms3.EncodedBytes
import app.mms4.MmsUtils
import app.mms5.MmsDecoder
import app.mms3.DecodedAddress
import addressing.DecodedValue
import addressing.InsertAddressToken
import addressing.MalformedAddress
import addressing.MalformedBytes
import addressing.MissingCharset
import addressing.RecipientInsertAddressToken
import addressing.UnsupportedCharset
import android.net.Uri
import com.google.common.util.concurrent.ListenableFuture
import app.draft.DeliveryStatus
import app.draft.DispatchState
import dispatch.Operation
import encoding.MmsCharsets
import identity.IdentityBounds
import mms.AddressBoundExceeded
import app.mms2.AddressErrorKind
import mms.AddressParseFailure
import app.mms2.AddressParseResult
import mms.AddressParseSuccess
import mms.AddressRecordFailure
import mms.AddressRecordResult
import mms.AddressRecordSuccess
import app.mms2.InvalidAddress
import app.mms2.ManagedProfileSupport
import app.mms2.MmsTextDraftPromotionSource
import mms.NormalizationFailed
import app.mms2.Normalized
import app.mms2.OwnedDraftCandidate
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
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import app.ids.TransactionToken
import app.mms2.DraftConcurrentMutation
import app.mms2.DraftKind
import app.mms2.MmsTextDraftHeaderRow
import app.mms2.MmsTransactionId
import app.mms2.PromotionProof
import app.mms2.TrackedProgress
import app.mms2.TransactionException
import app.mms2.UntrackedProgress
import app.preconditions.checkAvailable
import app.preconditions.formatMessage
import app.session.SessionRepository
import android.app.AppOpsManager
import android.os.Binder
import android.os.Process
import guards.PromotionGuards
import java.util.Objects
import mms.ChildDeliveryStatus
import mms.EmptyPromotionMarker
import mms.NoMigrationMarker
import mms.ParsedRecord
import app.mms2.PromotionChildSlot
import app.mms2.PromotionMarker
import app.mms2.SizeLimitException
import app.mms2.UnexpectedFailure
import android.annotation.SuppressLint
import executors.MessagingUtils as ExecutorUtils
import messages.MessagingUtils
import mms.AddressChild
import app.mms2.AddressRole
import app.mms2.AddressRow
import app.mms2.BinarySignature
import app.mms2.CanonicalPart
import app.mms2.CopyingBinary
import mms.CursorUnavailableReason
import app.mms2.DraftAttachment
import mms.DraftColumns
import mms.InlineSignature
import mms.MmsNaming
import mms.PartChild
import app.mms2.PartResult
import app.mms2.PromotionBody
import app.mms2.PromotionChildPreflight
import app.mms2.PromotionPartSignature
import mms.RejectedFieldException
import session.SessionRepository
import app.failures.Failures
import app.mms2.ExactChildrenMarker
import app.mms2.MmsTextDraftPromotion
import app.mms2.SelectedOnlyMarker
import r.e_2
import r.j
import credentials.DomException
import credentials.DomExceptionWrapper
import domerror.DomExceptionType
import typeparsing.UnknownTypeException
import app.mms2.ImageMatchResult
import failures.throwReason
import coroutines.Coroutines
import storage.requireOpen
import app.mms.deletion.deleteDraftMessage
import app.mms.failure.DraftFailureMapper
import app.mms2.*
import kotlinx.coroutines.currentCoroutineContext

object DraftPromoter {

    @JvmField
    var appContext: Context? = null

    @JvmField
    var cachedFlag: Boolean? = null

    @JvmField
    var component: SharedComponent? = null

    // DraftPromoter.5.kt declared cachedFlag as well: the same field, kept once above.

    // From DraftPromoter.7.kt:
    @JvmField
    var shared: K4.g0? = null

    // From DraftPromoter.9.kt:
    @JvmField
    var sessionRepository: SessionRepository? = null

    /**
     * Deletes the neutral promotion children one by one. After every delete the provider state is
     * read again and must have advanced exactly to the next child (or to the end).
     */
    suspend fun deleteNeutralChildren(
        session: ProviderSession,
        promotion: DraftPromotion,
        target: PromotionTarget,
        children: PromotionChildren,
    ) {
        // The loop works on the latest children read back from the provider, not on the list
        // passed in, so each step acts on what the previous delete actually left behind.
        var current = children
        while (true) {
            // Checking cancellation at the top of each round stops a cancelled coroutine between
            // two deletes, never in the middle of one delete and its verification.
            coroutineContext.ensureActive()
            // The loop ends once the re-read marker is no longer a child marker, for example after
            // the last delete produced EndPromotionMarker.
            val marker = current.marker as? ChildPromotionMarker ?: return
            // A child marker must point at a slot that still has its neutral row; a slot without
            // one means the provider state contradicts the plan, and failInvariant stops the
            // promotion.
            val neutral = current.slots[marker.index].neutral
                ?: failInvariant(promotion, "The next paired neutral child is absent")
            // Before every delete, the source header, newest-draft order, transaction identity and
            // recipient binding are all re-checked, so a concurrent change found between two
            // deletes stops the sequence before it removes anything more.
            verifyMigrationUnchanged(session, promotion, target)
            // Image parts are re-verified against their provider bytes before their neutral row is
            // removed, because after the delete that proof can no longer be taken.
            if (neutral is NeutralPartChild && neutral.image != null) {
                reverifyImage(session, promotion, neutral, "reverify neutral image before delete")
            }
            val operation = "delete neutral MMS promotion child"
            DraftGuards.awaitTurn(session)
            var failure: Exception?
            val deleted: Int? = try {
                // Both selections pin every stored column of the neutral row, and the last
                // argument from the selection-argument builders is "-1", so only the neutral row
                // with that _id can match and never its selected-subscription clone.
                val count = when (neutral) {
                    is NeutralAddressChild -> session.resolver.delete(
                        MmsQueries.addressUri(session, promotion.draft.messageId),
                        "_id = ? AND msg_id = ? AND address = ? AND type = ? AND charset = ? AND sub_id = ?",
                        addressSelectionArgs(neutral.address),
                    )
                    is NeutralPartChild -> session.resolver.delete(
                        MmsQueries.partUri(session, promotion.draft.messageId),
                        "_id = ? AND mid = ? AND seq = ? AND ct = ? AND name = ? AND fn IS NULL AND cid = ? AND cl = ? AND cd IS NULL AND ctt_s IS NULL AND ctt_t IS NULL AND " +
                            (if (neutral.part.kind == 1) "chset IS NULL AND _data = ? AND text IS NULL AND "
                            else "chset = ? AND _data IS NULL AND text = ? AND ") +
                            "sub_id = ?",
                        messageSelectionArgs(neutral.part),
                    )
                }
                failure = null
                count
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = e
                null
            }
            // The selection includes the row's _id, so at most one row can match; any count
            // outside 0..1 is treated as a provider fault and fails the promotion at once.
            if (deleted != null && deleted !in 0..1) {
                Failures.fail(
                    ProviderMutationException(
                        promotion.draft.messageId,
                        operation,
                        IllegalStateException("Provider returned an impossible child delete count"),
                    )
                )
            }
            // Example: with 3 slots, deleting index 2 must leave EndPromotionMarker, while
            // deleting index 0 must leave ChildPromotionMarker(1).
            val expected = if (marker.index + 1 == current.slots.size) {
                EndPromotionMarker
            } else {
                ChildPromotionMarker(marker.index + 1)
            }
            // The re-read decides the outcome. A delete that threw but did take effect still
            // advances the marker, and the captured failure is passed along so a failed read can
            // report it.
            current = readChildrenAfter(session, promotion, operation, failure)
            // Any other marker fails here, including the unchanged one left by a delete that
            // matched no row, and the delete's own exception becomes the cause when there was one.
            if (current.marker != expected) {
                Failures.fail(
                    ProviderMutationException(
                        promotion.draft.messageId,
                        operation,
                        failure ?: IllegalStateException("Provider did not make the exact next delete transition"),
                    )
                )
            }
        }
    }

    fun verifyTransactionIdentity(session: ProviderSession, promotion: DraftPromotion, role: HeaderRole) {
        val draft = promotion.draft
        // Both transaction ids are looked up across all headers, so a clash with a row in any
        // thread or box is found.
        val sourceHeaders = MmsQueries.headersByTransaction(session, draft.transactionId)
        val outgoingHeaders = MmsQueries.headersByTransaction(session, promotion.outgoingTransactionId)
        val owned = if (role == HeaderRole.SOURCE) sourceHeaders else outgoingHeaders
        val foreign = if (role == HeaderRole.SOURCE) outgoingHeaders else sourceHeaders
        // singleOrNull gives null for zero rows and for several rows, so a duplicated transaction
        // id fails the same way as a missing one.
        val present = owned.singleOrNull() as? PresentHeader
        if (present != null && present.header.id == draft.messageId && foreign.isEmpty()) {
            return
        }
        // Only one outcome passes. For SOURCE the draft transaction id must map to exactly this
        // message and the outgoing id to nothing; for PROMOTED the two lookups swap roles. Every
        // other combination ends here with TRANSACTION_IDENTITY_CONFLICT.
        failConflict(
            promotion,
            "The reserved draft/outgoing transaction identity is not globally unique",
            DraftErrorReason.TRANSACTION_IDENTITY_CONFLICT,
        )
    }

    /**
     * Keeps each character for which Character.isDigit is true, which includes non-ASCII Unicode
     * digits; for example "+1 (555) 010" gives "1555010", and a string with no digits gives "".
     */
    fun digitsOnly(text: String): String {
        val builder = StringBuilder()
        for (ch in text) {
            if (Character.isDigit(ch)) {
                builder.append(ch)
            }
        }
        return builder.toString()
    }

    /**
     * Called before each destructive step of the neutral-child deletion, so a header, ordering,
     * identity or binding change made by another writer stops the migration at the next step.
     */
    suspend fun verifyMigrationUnchanged(
        session: ProviderSession,
        promotion: DraftPromotion,
        target: PromotionTarget,
    ) {
        coroutineContext.ensureActive()
        // The binding is taken before the header checks and compared after them, so a binding
        // change made while those queries ran is also caught.
        val binding = SupportUtils.resolveRecipientBinding(session, target)
        val header = MmsQueries.findHeader(session, promotion.draft.messageId)
            ?: failInvariant(promotion, "The reserved draft disappeared during migration")
        // The header must still match the untouched source draft exactly; a header already in the
        // promoted role, or one with any checked column altered, fails here.
        if (classifyHeader(session, header, promotion) != HeaderRole.SOURCE) {
            failInvariant(promotion, "The reserved source header changed during migration")
        }
        verifyNewestDraft(session, promotion)
        verifyTransactionIdentity(session, promotion, HeaderRole.SOURCE)
        if (SupportUtils.resolveRecipientBinding(session, target) != binding) {
            failInvariant(promotion, "The canonical recipient binding changed during migration")
        }
    }

    /** Integer division rounded towards positive infinity. */
    fun divideCeiling(dividend: Int, divisor: Int): Int {
        // The mode is fixed to CEILING, so the increment below is decided by the sign of the exact
        // quotient alone.
        val mode = RoundingMode.CEILING
        if (divisor == 0) {
            throw ArithmeticException("/ by zero")
        }
        // Int division in Kotlin truncates toward zero, so the remainder takes the dividend's
        // sign, and a zero remainder means the division was exact.
        val quotient = dividend / divisor
        val remainder = dividend - divisor * quotient
        if (remainder == 0) {
            return quotient
        }
        // +1 when the exact result is positive, -1 when negative
        val sign = (dividend xor divisor) shr 31 or 1
        // Example: 7 / 2 gives quotient 3 and remainder 1, the sign is +1 and CEILING adds one,
        // giving 4; -7 / 2 gives quotient -3 and sign -1, so nothing is added and the result -3 is
        // the ceiling of -3.5.
        val increment = when (mode) {
            RoundingMode.UNNECESSARY -> {
                if (remainder != 0) {
                    throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                }
                false
            }
            RoundingMode.DOWN -> false
            RoundingMode.FLOOR -> sign < 0
            RoundingMode.UP -> true
            RoundingMode.CEILING -> sign > 0
            RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                val absRemainder = Math.abs(remainder)
                val overHalf = absRemainder - (Math.abs(divisor) - absRemainder)
                if (overHalf == 0) false else overHalf > 0
            }
            else -> throw AssertionError()
        }
        return if (increment) quotient + sign else quotient
    }

    /**
     * Requires this message to be the newest draft of its thread and the provider to list drafts
     * in strictly descending id order; either failure stops the promotion.
     */
    fun verifyNewestDraft(session: ProviderSession, promotion: DraftPromotion) {
        val draft = promotion.draft
        // Two rows are enough: the first confirms which draft is newest and the second proves the
        // ordering.
        val drafts = MmsQueries.queryDrafts(session, draft.threadId, 2, false, null)
        val newest = drafts.firstOrNull() as? PresentHeader
            ?: failInvariant(promotion, "The exact newest draft header is unavailable")
        val newestId = newest.header.id
        if (newestId != draft.messageId) {
            failInvariant(promotion, "A newer or different provider draft exists")
        }
        // Example: newest 42 followed by 40 passes, while 42 followed by 42 or by 50 raises
        // DraftOrderException, because the provider's ordering can then no longer prove which
        // draft is newest.
        val nextId = drafts.getOrNull(1)?.let { Failures.headerId(it) }
        if (nextId != null && nextId >= newestId) {
            Failures.fail(DraftOrderException("verify descending MMS draft order before promotion"))
        }
    }

    /**
     * Passes only when the thread's draft state is an owned draft whose revision equals the
     * expected one and, if a predicate is given, the predicate accepts it. A missing draft is a
     * conflict with a null message id, and a failed state rethrows its own error.
     */
    fun requireOwnedDraft(
        session: ProviderSession,
        target: PromotionTarget,
        revision: DraftRevision,
        predicate: ((ThreadDraft) -> Boolean)?,
    ) {
        val state = MmsQueries.threadDraftState(session, target.threadId, target.recipients)
        val threadId = target.threadId
        when (state) {
            NoThreadDraft -> Failures.fail(DraftGuards.draftConflict(session, threadId, null))
            is ThreadDraftFailure -> Failures.fail(state.error)
            is OwnedThreadDraft -> {
                val draft = state.draft
                val current = draft.revision
                // && binds tighter than ||, so the predicate is consulted only when one was passed
                // and the revision already matches.
                if (current != revision || predicate != null && !predicate(draft)) {
                    Failures.fail(DraftGuards.draftConflict(session, threadId, current.messageId))
                }
            }
        }
    }

    /**
     * Only TYPE_INT_DEC is accepted, so an attribute stored as a hexadecimal integer, a reference
     * or a dimension falls back to defaultValue, just as an unresolved attribute does.
     */
    fun resolveInteger(context: Context, attributeResId: Int, defaultValue: Int): Int {
        val value = SupportUtils.resolveAttribute(context, attributeResId)
        if (value != null && value.type == TypedValue.TYPE_INT_DEC) {
            return value.data
        }
        return defaultValue
    }

    /**
     * Makes two separate checks: the thread must hold no owned draft, and the revision's message
     * id must not exist as any header at all, even outside the thread.
     */
    fun requireNoDraft(session: ProviderSession, target: PromotionTarget, revision: DraftRevision) {
        val state = MmsQueries.threadDraftState(session, target.threadId, target.recipients)
        val threadId = target.threadId
        when (state) {
            NoThreadDraft -> {}
            is OwnedThreadDraft ->
                Failures.fail(DraftGuards.draftConflict(session, threadId, state.draft.revision.messageId))
            is ThreadDraftFailure -> Failures.fail(state.error)
        }
        // An unreadable header is reported as its own failure rather than treated as absent, so a
        // read error can never pass as proof that no draft exists.
        when (val lookup = MmsQueries.lookupHeader(session, revision.messageId)) {
            AbsentHeader -> {}
            is PresentHeader -> Failures.fail(DraftGuards.draftConflict(session, threadId, lookup.header.id))
            is UnreadableHeader -> Failures.fail(DraftGuards.unreadableDraft(session, threadId, lookup.cause))
        }
    }

    /**
     * Turns a motion easing theme attribute into an interpolator. An unset attribute gives the
     * default, a "cubic-bezier(...)" or "path(...)" string is parsed here, and any other string is
     * loaded as an interpolator resource through its resource id.
     */
    fun resolveInterpolator(
        context: Context,
        attributeResId: Int,
        defaultInterpolator: Interpolator,
    ): TimeInterpolator {
        val value = TypedValue()
        // resolveRefs is true, so theme references are followed to their final value before its
        // type is checked.
        if (!context.theme.resolveAttribute(attributeResId, value, true)) {
            return defaultInterpolator
        }
        if (value.type != TypedValue.TYPE_STRING) {
            throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
        }
        val easing = value.string.toString()
        if (!isEasingType(easing, "cubic-bezier") && !isEasingType(easing, "path")) {
            return AnimationUtils.loadInterpolator(context, value.resourceId)
        }
        if (isEasingType(easing, "cubic-bezier")) {
            // Index 13 is the length of "cubic-bezier(", and the last character dropped is the
            // closing parenthesis; for example "cubic-bezier(0.2, 0, 0, 1)" leaves "0.2, 0, 0, 1",
            // which splits into the four required control points.
            val points = easing.substring(13, easing.length - 1).split(",")
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            // dropLastWhile removes trailing empty strings first, so a trailing comma does not
            // count as a fifth point, while a missing point still fails here.
            if (points.size != 4) {
                throw IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " +
                    points.size)
            }
            val x1 = parseControlPoint(0, points)
            val y1 = parseControlPoint(1, points)
            val x2 = parseControlPoint(2, points)
            val y2 = parseControlPoint(3, points)
            return PathInterpolator(x1, y1, x2, y2)
        }
        if (!isEasingType(easing, "path")) {
            throw IllegalArgumentException("Invalid motion easing type: " + easing)
        }
        // Index 5 is the length of "path(", so only the path data between the parentheses reaches
        // the parser.
        val pathData = easing.substring(5, easing.length - 1)
        val path = Path()
        val nodes = SupportUtils.parsePathNodes(pathData)
        // Errors from building the Path are rethrown with the offending path data in the message.
        try {
            PathNode.toPath(nodes, path)
        } catch (e: RuntimeException) {
            throw RuntimeException("Error in parsing " + pathData, e)
        }
        return PathInterpolator(path)
    }

    // From DraftPromoter.3.kt.

    fun toPartValues(row: TextDraftPartRow, subscriptionId: Int): ContentValues =
        ContentValues().apply {
            // Builds the insert values for the selected-subscription clone of an inline text part.
            // Filename, disposition and both ctt columns are forced to null, and no _data is
            // written. checkNotNull on the charset throws IllegalStateException for a row without
            // one, so only charset-bearing inline rows fit here.
            put(Telephony.Mms.Part.SEQ, row.sequence)
            put(Telephony.Mms.Part.CONTENT_TYPE, row.contentType)
            put(Telephony.Mms.Part.CHARSET, checkNotNull(row.charset))
            put(Telephony.Mms.Part.NAME, row.name)
            putNull(Telephony.Mms.Part.FILENAME)
            put(Telephony.Mms.Part.CONTENT_ID, row.contentId)
            put(Telephony.Mms.Part.CONTENT_LOCATION, row.contentLocation)
            putNull(Telephony.Mms.Part.CONTENT_DISPOSITION)
            putNull(Telephony.Mms.Part.CTT_S)
            putNull(Telephony.Mms.Part.CTT_T)
            put(Telephony.Mms.Part.TEXT, row.text)
            put("sub_id", subscriptionId)
        }

    /**
     * The statement is stepped once and closed by use even if step throws; any result rows after
     * the first are never read.
     */
    fun SqliteConnection.executeSql(sql: String) {
        prepare(sql).use { statement ->
            statement.step()
        }
    }

    /**
     * Example: code 3 with message "x" gives "Error code: 3, message: x"; a null message leaves
     * only the "Error code: 3" part.
     */
    fun throwSqlError(code: Int, message: String?): Nothing =
        throw SQLException(buildString {
            append("Error code: ").append(code)
            if (message != null) append(", message: ").append(message)
        })

    /**
     * API 35 and API 30 each go through their own WindowApis helper; only older releases reach the
     * deprecated flag below, which is set with or and cleared with and-inv so other visibility
     * flags are kept.
     */
    fun Window.setLightStatusBar(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowApis.setLightStatusBarApi35(this, enabled)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowApis.setLightStatusBarApi30(this, enabled)
            return
        }
        // Older releases: set or clear the light status bar flag.
        decorView.systemUiVisibility = if (enabled) {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    /**
     * Selects one image copy row by its full identity: charset, filename, ctt and text must be
     * null, while disposition, _data and sub_id must equal the arguments. The ten placeholders
     * must stay in the order that partSelectionArgs produces.
     */
    private val partSelection =
        "_id = ? AND ${Telephony.Mms.Part.MSG_ID} = ? AND ${Telephony.Mms.Part.SEQ} = ? AND " +
            "${Telephony.Mms.Part.CONTENT_TYPE} = ? AND ${Telephony.Mms.Part.CHARSET} IS NULL AND " +
            "${Telephony.Mms.Part.NAME} = ? AND ${Telephony.Mms.Part.FILENAME} IS NULL AND " +
            "${Telephony.Mms.Part.CONTENT_ID} = ? AND ${Telephony.Mms.Part.CONTENT_LOCATION} = ? AND " +
            "${Telephony.Mms.Part.CONTENT_DISPOSITION} = ? AND ${Telephony.Mms.Part.CTT_S} IS NULL AND " +
            "${Telephony.Mms.Part.CTT_T} IS NULL AND ${Telephony.Mms.Part._DATA} = ? AND " +
            "${Telephony.Mms.Part.TEXT} IS NULL AND sub_id = ?"

    // Copies the neutral image of the selected promotion slot into its reserved copy part,
    // verifies the image before and after the copy, and then finalizes the copied child row.
    suspend fun copySelectedPromotionImage(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget,
        children: PromotionChildren,
        marker: PromotionIndexMarker,
    ): PromotionChildren {
        // The slot must hold a neutral part with bytes and a copy row; a missing piece means the
        // provider no longer matches the plan, so the promotion stops before any write.
        val slot = children.slots[marker.index]
        val neutral = slot.neutral as? PartRecord
            ?: failPromotionConflict(evidence, "The neutral promotion image is absent")
        // These bytes, read while the children were being built, are the reference both rows are
        // checked against after the copy.
        val expectedBytes = neutral.binaryData
            ?: failPromotionConflict(evidence, "The neutral promotion image payload is absent")
        val copy = slot.copying ?: failPromotionConflict(evidence, "The selected promotion image copy is absent")
        migrateReservedDraft(repository, evidence, target)
        verifyPromotionImage(repository, evidence, neutral, "reverify promotion image before copy")
        val copyOperation = "copy selected MMS promotion image bytes"
        // A copy failure is kept, not thrown, because part of the bytes may already have been
        // written; the re-read below decides what happened.
        val copyFailure = try {
            repository.requireAvailableContext()
            val resolver = repository.contentResolver
            val source = ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, neutral.row.rowId)
            val destination = ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, copy.row.rowId)
            MmsPartIo.copyPart(resolver, source, destination)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (exception: Exception) {
            exception
        }
        // runWithErrorReport re-reads the children; if that read fails, the copy failure, when
        // there is one, is reported as the cause.
        val afterCopy = runWithErrorReport(repository, evidence, copyOperation, copyFailure)
        val afterCopyMarker = afterCopy.progress as? PromotionIndexMarker
        // The copy row keeps the copy-key disposition until it is finalized below, so after a good
        // copy the marker must still be PromotionIndexMarker for the same index.
        if (afterCopyMarker == null || afterCopyMarker.index != marker.index) {
            MessagingUtils.throwReason(DraftCommitOutcomeUnknown(
                evidence.source.messageId, copyOperation,
                copyFailure ?: IllegalStateException("Binary copy marker changed unexpectedly"),
            ))
        }
        val copiedSlot = afterCopy.slots[marker.index]
        val copiedNeutral = copiedSlot.neutral as? PartRecord
            ?: failPromotionConflict(evidence, "The neutral promotion image disappeared after copy")
        val copiedRecord = copiedSlot.copying
            ?: failPromotionConflict(evidence, "The selected promotion image marker disappeared")
        // Both the neutral image and the new copy are compared with the bytes captured before the
        // copy, so a change in either row during the copy is caught.
        verifyPromotionImage(repository, evidence, copiedNeutral, "reverify promotion image after copy")
        verifyPromotionBytes(repository, evidence, copiedRecord, expectedBytes, "verify selected MMS promotion image copy")
        // Target and byte checks run a second time right before finalizing, which narrows the
        // window in which another writer could change either row unnoticed.
        migrateReservedDraft(repository, evidence, target)
        verifyPromotionBytes(
            repository,
            evidence,
            copiedRecord,
            expectedBytes,
            "reverify selected MMS promotion image before finalizing",
        )
        repository.requireAvailableContext()
        val finalizeOperation = "finalize selected MMS promotion image"
        var rows = 0
        // Finalizing clears content_disposition. partSelection matches only while cd still equals
        // the copy key and every other column is unchanged, so a second finalize or an altered row
        // matches zero rows.
        val finalizeFailure = try {
            rows = repository.contentResolver.update(
                ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, copiedRecord.row.rowId),
                ContentValues().apply { putNull(Telephony.Mms.Part.CONTENT_DISPOSITION) },
                partSelection,
                partSelectionArgs(copiedRecord.row, evidence.selectedSubscriptionId,
                    buildCopyKey(evidence)),
            )
            null
        } catch (e: CancellationException) {
            throw e
        } catch (exception: Exception) {
            exception
        }
        // If the update threw, rows stays 0, which passes this check and leaves the decision to
        // the re-read below.
        if (rows !in 0..1) {
            MessagingUtils.throwReason(DraftCommitOutcomeUnknown(
                evidence.source.messageId, finalizeOperation,
                IllegalStateException("Provider returned an impossible part update count"),
            ))
        }
        // A finalized copy pairs the slot with its neutral row, so progress moves on. Example:
        // with 2 slots, finalizing index 1 must give EndPromotionMarker(0), and finalizing index 0
        // must give NextPromotionMarker(1).
        val expectedProgress = if (marker.index + 1 == children.slots.size)
            EndPromotionMarker(0) else NextPromotionMarker(marker.index + 1)
        val afterFinalize = runWithErrorReport(repository, evidence, finalizeOperation, finalizeFailure)
        if (afterFinalize.progress != expectedProgress) {
            MessagingUtils.throwReason(DraftCommitOutcomeUnknown(
                evidence.source.messageId, finalizeOperation,
                finalizeFailure ?: IllegalStateException("Provider did not finalize the exact binary child transition"),
            ))
        }
        return afterFinalize
    }

    // From DraftPromoter.4.kt.
    internal suspend fun promoteToPlan(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
    ): DraftPromotionPlan {
        // Every check of promoteDraftToMms runs first, so a plan is produced only for a draft
        // whose provider state already passed inspection.
        val inspection = promoteDraftToMms(repository, evidence)
        val proof = inspection.proof

        // Source and logical manifest come from the evidence, while recipients, text and
        // attachments are the values read back from the provider rows.
        return DraftPromotionPlan(
            source = evidence.source,
            logicalChildren = evidence.logicalChildren,
            recipients = proof.children.recipients,
            text = proof.children.text,
            attachments = proof.children.attachments,
        )
    }

    internal suspend fun promoteDraftToMms(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
    ): PromotionInspection {
        // The header is read and classified before the children are built, so a missing row or
        // changed identity fails without reading any child rows.
        coroutineContext.ensureActive()
        val header = repository.queryHeader(evidence.source.messageId)
            ?: failPromotionConflict(
                evidence = evidence,
                detail = "The reserved draft provider row is absent",
            )
        // A null role means the header matches neither the source draft nor the promoted send
        // request.
        val role = repository.classifyHeader(header, evidence)
            ?: failPromotionConflict(
                evidence = evidence,
                detail = "The reserved draft header identity changed",
            )
        val children = repository.buildPromotion(evidence)
        // The header's stored message size must equal the total computed from the children before
        // either verification path runs.
        checkPromotionHeader(header, children, evidence)
        val target = PreparedMmsTextDraftTarget(
            threadId = evidence.source.expectedThreadId,
            recipients = children.recipients,
        )
        // The header role decides the write: a PROMOTED header is promoted, a SOURCE header is
        // reserved.
        val proof = when (role) {
            HeaderRole.PROMOTED -> repository.promoteDraft(evidence, target)
            HeaderRole.SOURCE -> repository.reserveDraft(evidence, target)
        }
        return PromotionInspection(role = role, target = target, proof = proof)
    }

    internal fun verifyProviderSendReq(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        children: PromotionChildren,
    ) {
        // Rebuilds the send request from the provider-derived children and requires its encoded
        // bytes to match the durable evidence in both size and SHA-256 digest; a size mismatch
        // skips the digest computation.
        val message = MessagingUtils.buildOutgoingMessage(
            transactionId = evidence.outgoingTransactionId,
            recipients = children.recipients,
            text = children.text,
            attachments = children.attachments,
        ) ?: failPromotionConflict(
            evidence = evidence,
            detail = "Provider children cannot form the reserved SendReq",
        )

        // An encode failure counts as an evidence mismatch, not as a codec error, because the
        // evidence recorded a successful encoding of the same content.
        when (val composed = repository.idGenerator.composeSendRequest(message)) {
            is EncodedBytes -> if (
                composed.bytes.size != evidence.finalPduSizeBytes ||
                MmsDecoder.sha256Id(composed.bytes) != evidence.finalPduDigest
            ) {
                evidence.failState(
                    "Provider-derived SendReq bytes differ from the durable promotion evidence",
                    DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH,
                )
            }

            is EncodeFailure -> evidence.failState(
                "Provider-derived SendReq composition failed",
                DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH,
            )
        }
    }

    internal fun TextDraftPartRow.isMatchingDraftRow(
        expectedDisposition: String?,
    ): Boolean {
        // Sequence n holds attachment index n - 1, so sequence 0 (text) and -1 (SMIL) never match.
        // Example: sequence 1 with image/jpeg must carry attachmentFileName(0, "image/jpeg") as
        // both name and content location and attachmentContentId(0) as content id.
        // expectedDisposition is null for finished rows and the copy key for a copy in progress.
        val attachmentIndex = sequence - 1
        return attachmentIndex >= 0 &&
            contentType in DraftValidation.SUPPORTED_CONTENT_TYPES &&
            charset == null &&
            name == DraftValidation.attachmentFileName(attachmentIndex, contentType) &&
            filename == null &&
            contentId == DraftValidation.attachmentContentId(attachmentIndex) &&
            contentLocation == DraftValidation.attachmentFileName(attachmentIndex, contentType) &&
            contentDisposition == expectedDisposition &&
            contentTypeStart == null &&
            contentTypeParameter == null &&
            text == null
    }

    internal fun verifyInspectedPromotion(
        plan: DraftPromotionPlan,
        evidence: MmsTextDraftPromotionEvidence,
        policy: OutgoingMmsCarrierPolicy,
        codec: MmsUtils,
    ): PromotionResult {
        // Every check here returns a Failure result instead of throwing, so the caller receives a
        // value it can pass on.
        if (plan.source != evidence.source) {
            return textSource(
                "Inspected promotion source does not match durable evidence",
            )
        }
        // The manifest is rebuilt from the inspected content, and both the plan's manifest and the
        // durable one must equal it; this ties the content, what the plan claims and what was
        // reserved together.
        val canonicalChildren = PromotionTokens.buildPromotion(
            tokenKey = evidence.source.token,
            recipients = plan.recipients.toList(),
            text = plan.text,
            attachments = plan.attachments.toList(),
        ) ?: return textSource(
            "Inspected promotion content is not canonical",
        )
        if (plan.logicalChildren != canonicalChildren) {
            return textSource(
                "Inspected child manifest does not match inspected content",
            )
        }
        if (evidence.logicalChildren != canonicalChildren) {
            return textSource(
                "Inspected child manifest does not match durable evidence",
            )
        }
        // Carrier limits depend on the subscription, so a policy for another subscription cannot
        // validate this promotion.
        if (policy.subscriptionId != evidence.selectedSubscriptionId) {
            return textSource(
                "Current carrier policy is for a different subscription",
            )
        }

        // The draft is validated again against the current policy, with each attachment's file
        // name rebuilt from its index so it matches the canonical part names.
        val finalDecision = DraftValidator.validate(
            draft = OutgoingMessageDraft(
                to = plan.recipients.toList(),
                text = plan.text,
                attachments = plan.attachments.toList().mapIndexed { index, attachment ->
                    AttachmentSnapshot(
                        contentType = attachment.contentType,
                        fileName = DraftValidation.attachmentFileName(
                            sequence = index,
                            contentType = attachment.contentType,
                        ),
                        data = attachment.getData(),
                    )
                },
                smsSegmentCount = evidence.smsSegmentCount,
            ),
            policy = policy,
        )
        val pdu = when (finalDecision) {
            is SendAsMms -> {
                // Several recipients take precedence over attachments as the reason MMS is needed.
                // A single-recipient draft with no attachments has no structural reason, so one of
                // the carrier SMS thresholds must be the reason, for example text too long for the
                // allowed SMS parts.
                val requirement = when {
                    plan.recipients.toList().size > 1 -> {
                        CarrierRequirement.MULTIPLE_RECIPIENTS
                    }

                    plan.attachments.toList().isNotEmpty() -> {
                        CarrierRequirement.ATTACHMENT
                    }

                    else -> null
                }
                val message = finalDecision.message
                if (requirement != null && requirement !in message.requirements) {
                    return textSource(
                        "Carrier validation did not prove the required MMS route",
                    )
                }
                if (
                    requirement == null &&
                    CarrierRequirement.CARRIER_SMS_PART_THRESHOLD !in message.requirements &&
                    CarrierRequirement.CARRIER_SMS_TEXT_LENGTH_THRESHOLD !in message.requirements
                ) {
                    return textSource(
                        "Carrier validation did not prove direct SMS-to-MMS conversion",
                    )
                }
                // The validator may not reorder, add or drop recipients, and may not add cc or bcc
                // recipients.
                if (
                    message.recipientsBinding.recipients != plan.recipients.toList() ||
                    message.recipientsBinding.cc.isNotEmpty() ||
                    message.recipientsBinding.bcc.isNotEmpty()
                ) {
                    return textSource(
                        "Carrier validation changed the inspected recipients",
                    )
                }
                if (message.text != plan.text || message.subject != null) {
                    return textSource(
                        "Carrier validation changed the inspected text content",
                    )
                }
                val finalAttachments = message.attachments
                val snapshots = plan.attachments.toList()
                if (finalAttachments.size != snapshots.size) {
                    return textSource(
                        "Carrier validation changed the exact inspected attachment count",
                    )
                }
                // Attachments are compared by position with content type, canonical name and
                // contentEquals on the bytes, so a reordered or re-encoded attachment is refused.
                snapshots.forEachIndexed { index, snapshot ->
                    val final = finalAttachments[index]
                    val expectedName = DraftValidation.attachmentFileName(
                        sequence = index,
                        contentType = snapshot.contentType,
                    )
                    if (
                        final.contentType != snapshot.contentType ||
                        final.fileName != expectedName ||
                        !final.data.contentEquals(snapshot.getData())
                    ) {
                        return textSource(
                            "Carrier validation changed the exact inspected attachment",
                        )
                    }
                }
                val outgoing = MessagingUtils.buildOutgoingMessage(
                    transactionId = evidence.outgoingTransactionId,
                    recipients = plan.recipients.toList(),
                    text = plan.text,
                    attachments = plan.attachments.toList(),
                ) ?: return textSource(
                    "Canonical promotion SendReq could not be rebuilt",
                )
                // Once validated, the PDU is composed from the same canonical inputs that
                // verifyProviderSendReq uses, so its bytes can be compared with the durable size
                // and digest.
                when (val composed = codec.composeSendRequest(outgoing)) {
                    is EncodedBytes -> composed.bytes
                    is EncodeFailure -> return Failure(CodecFieldFailure(composed.reason))
                }
            }

            is RejectedList -> {
                return Failure(
                    ValidationFailures(
                        finalDecision.failures.toList(),
                    ),
                )
            }

            is SendAsSms -> {
                return textSource(
                    "Inspected promotion no longer validates as MMS",
                )
            }
        }
        // Matching size and SHA-256 digest tie this PDU to exactly the bytes recorded when the
        // promotion was reserved.
        if (pdu.size != evidence.finalPduSizeBytes) {
            return textSource(
                "Composed PDU size does not match durable evidence",
            )
        }
        if (MmsDecoder.sha256Id(pdu) != evidence.finalPduDigest) {
            return textSource(
                "Composed PDU digest does not match durable evidence",
            )
        }

        // The carrier limit is capped at 8 MiB.
        val maximum = minOf(
            policy.maxMessageBytes,
            8_388_608,
        )
        // Example: a policy of 300000 bytes and a 350000-byte PDU give OversizeResult(350000,
        // 300000); a policy of 20 MiB is capped at 8388608 bytes.
        if (pdu.size > maximum) {
            return Failure(
                OversizeResult(
                    encodedSize = pdu.size,
                    maximum = maximum,
                ),
            )
        }
        // copyOf gives the result its own array, separate from the pdu array used in the checks.
        return ValidPdu(pdu.copyOf())
    }

    /**
     * Wraps the detail text in a DraftPromotionSourceConflict failure value, the result for every
     * content or evidence mismatch above.
     */
    private fun textSource(detail: String): Failure = Failure(
        DraftPromotionSourceConflict(detail),
    )

    // From DraftPromoter.5.kt.
    lateinit var sharedSessionRepository: SessionRepository

    /**
     * Example: "path(M0 0)".isCallTo("path") is true, while "path" alone or "paths(x)" is false.
     */
    @JvmStatic
    fun String.isCallTo(label: String): Boolean =
        startsWith("$label(") && endsWith(")")

    /**
     * Cleanup pending counts as pending only when delivery is still SUBMISSION_UNCERTAIN; cleanup
     * pending with any other delivery status does not.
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

    /**
     * The comparison is case-sensitive, so "Text/Plain" is not an inline type here;
     * parseRetrieveConf relies on this to reject mixed-case spellings.
     */
    @JvmStatic
    fun String.isPlainOrSmilType(): Boolean =
        this == "text/plain" || this == "application/smil"

    /**
     * Only the JVM's array indexing bounds the ranges, so a range past either end throws
     * ArrayIndexOutOfBoundsException; a byteCount of zero returns true.
     */
    @JvmStatic
    fun arrayRangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
        for (i in 0 until byteCount) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false
            }
        }
        return true
    }

    /**
     * The mode is fixed to UNNECESSARY, so x must be a positive power of two and the result is 31
     * minus its leading zeros. Example: 8 has 28 leading zeros and gives 3, while 12 throws
     * ArithmeticException.
     */
    @JvmStatic
    fun log2Exact(x: Int): Int {
        val mode = RoundingMode.UNNECESSARY
        if (x <= 0) {
            throw IllegalArgumentException("x ($x) must be > 0")
        }
        when (mode) {
            RoundingMode.UNNECESSARY -> {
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
        return 31 - Integer.numberOfLeadingZeros(x)
    }

    /**
     * Builds only the message text; a negative index is reported before the size is checked, so a
     * negative size throws only for a non-negative index. Example: (5, 3, "index") gives "index
     * (5) must not be greater than size (3)".
     */
    @JvmStatic
    fun badPositionIndex(index: Int, size: Int, desc: String): String {
        if (index < 0) {
            return Texts.formatTemplate("%s (%s) must not be negative", desc, index)
        }
        if (size < 0) {
            throw IllegalArgumentException("negative size: $size")
        }
        return Texts.formatTemplate("%s (%s) must not be greater than size (%s)", desc, index, size)
    }

    /**
     * The staged row's source key is put behind a fixed versioned prefix, so the same draft always
     * produces the same key.
     */
    @JvmStatic
    fun copyKey(draft: StagedDraft): String = "jenna-copy-v1:${draft.row.sourceKey}"

    /**
     * Returns null when the provider gives no descriptor or any IOException occurs, and otherwise
     * maps the whole file read-only; per FileChannel.map the mapping stays usable after the stream
     * and descriptor are closed by use.
     */
    @JvmStatic
    fun mapReadOnly(context: Context, uri: Uri): MappedByteBuffer? {
        val contentResolver = context.contentResolver
        return try {
            contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
                if (descriptor == null) {
                    return null
                }
                FileInputStream(descriptor.fileDescriptor).use { stream ->
                    val channel = stream.channel
                    val size = channel.size()
                    channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                }
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Throws an IllegalArgumentException without a message; the overload below adds a formatted
     * one.
     */
    @JvmStatic
    fun checkArgument(expression: Boolean) {
        if (!expression) {
            throw IllegalArgumentException()
        }
    }

    /**
     * Example: SDK 30 with isManagedProfile null gives UNAVAILABLE, SDK 29 with legacySupported
     * gives SUPPORTED whatever the profile flag, and SDK 28 always gives UNAVAILABLE.
     */
    @JvmStatic
    fun managedProfileSupported(
        sdkInt: Int,
        legacySupported: Boolean,
        isManagedProfile: Boolean?,
    ): ManagedProfileSupport = when {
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

    /**
     * A null address fails as required. The length bound is checked before normalization, so
     * oversized input never reaches the normalizer, and the normalizer's own reason is passed
     * through as InvalidAddress.
     */
    @JvmStatic
    fun parseAddress(label: String, address: String?): AddressParseResult {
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

    /**
     * Bounds are checked before order, so (-1, 3, 5) throws IndexOutOfBoundsException while (2, 1,
     * 5) throws IllegalArgumentException.
     */
    @JvmStatic
    fun checkRangeIndexes(startIndex: Int, endIndex: Int, size: Int) {
        if (startIndex < 0 || endIndex > size) {
            throw IndexOutOfBoundsException("startIndex: $startIndex, endIndex: $endIndex, size: $size")
        }
        if (startIndex > endIndex) {
            throw IllegalArgumentException("startIndex: $startIndex > endIndex: $endIndex")
        }
    }

    /**
     * Best-effort: every exception, including one from refresh itself, is swallowed, and an
     * inactive repository is simply left alone.
     */
    @JvmStatic
    fun refreshSharedSession() {
        try {
            // isInitialized avoids reading the lateinit property before its first assignment,
            // which would throw; after the first success the container is not consulted again.
            if (!::sharedSessionRepository.isInitialized) {
                val container = AppContainer.getInstance()
                container.ensureUsable()
                sharedSessionRepository =
                    (container.components.get(SessionRepositoryProvider::class.java) as SessionRepositoryHost)
                        .repositoryProvider.get()
            }
            if (sharedSessionRepository.isActive) {
                sharedSessionRepository.refresh()
                return
            }
        } catch (e: Exception) {
            // Refreshing the shared session is best-effort.
        }
    }

    /**
     * Valid indexes are 0 until size. A negative size throws IllegalArgumentException only when
     * the index is non-negative; every other invalid index gives IndexOutOfBoundsException with a
     * formatted message.
     */
    @JvmStatic
    fun checkElementIndex(index: Int, size: Int) {
        if (index >= 0 && index < size) {
            return
        }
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
        // With a normalized value, the raw wire form must prove the same identity; without one,
        // only token, charset or malformed results are kept, and those are stored by their raw
        // bytes.
        if (normalizedValue != null) {
            return when (val parsed = parseAddress(label, normalizedValue)) {
                is AddressParseSuccess -> {
                    val normalized = parsed.normalized
                    val charset = decoded.charset
                    val type = decoded.type
                    val rawText = decoded.rawText
                    // Without a charset, the wire bytes must be printable ASCII, decode to exactly
                    // rawText, and reparse to the same normalized identity.
                    if (charset == null) {
                        // copyOf gives the checks their own array, so later changes to the decoded
                        // object's bytes cannot affect them.
                        val bytes = rawBytes.copyOf()
                        if (!checkPrintableAsciiSequence(bytes)) {
                            return AddressRecordFailure(
                                InvalidAddress(label, "Decoded address without charset is not exact printable ASCII"),
                            )
                        }
                        val ascii = String(bytes, StandardCharsets.US_ASCII)
                        if (rawText != ascii) {
                            return AddressRecordFailure(
                                InvalidAddress(label, "Decoded ASCII address does not match its raw wire bytes"),
                            )
                        }
                        // The typed decode result must be present, and below its normalized value
                        // and type must agree with the decoded fields, or the record fails with
                        // "fields disagree".
                        val typed = decodeResult as? DecodedValue
                            ?: return AddressRecordFailure(
                                InvalidAddress(label, "Decoded ASCII address is missing its typed decode result"),
                            )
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
                        MmsCharsets.mimeNameFor(charset)
                    } catch (e: UnsupportedEncodingException) {
                        return AddressRecordFailure(
                            InvalidAddress(label, "Decoded address has unsupported charset provenance"),
                        )
                    }
                    // With a charset, the textual raw form is required; its reparse must normalize
                    // to the same value and, when a type was decoded, to the same type.
                    if (rawText == null) {
                        return AddressRecordFailure(
                            InvalidAddress(label, "Decoded address is missing its raw textual provenance"),
                        )
                    }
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
        // Without a normalized value, a DecodedValue result contradicts itself and fails; the
        // other results pick the error kind that is stored with the raw address.
        val errorKind = when (decodeResult) {
            is DecodedValue -> return AddressRecordFailure(
                InvalidAddress(label, "Decoded address result has no normalized value"),
            )

            // An insert-address-token is accepted only in From, and the recipient token only
            // outside From, so each token appears only where the role allows it.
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
        // ISO-8859-1 maps each byte to one character, so any byte sequence becomes text without
        // loss, and the identity bound is checked on that text.
        val latin1 = String(rawBytes.copyOf(), StandardCharsets.ISO_8859_1)
        if (!IdentityBounds.isWithinBound(latin1)) {
            return AddressRecordFailure(AddressBoundExceeded(label, "Address exceeds the provider identity bound"))
        }
        // The record keeps a null normalized address and the error kind, so the unparsed address
        // is preserved instead of rejected.
        return AddressRecordSuccess(ParsedAddressRecord(field, null, latin1, decoded.charset, errorKind))
    }

    /**
     * The infix and binds tighter than in, so each byte is masked to 0..255 before the range test.
     * Example: 0x41 passes, while 0x7F and 0xC3 (195 after masking) fail; an empty array passes.
     */
    private fun checkPrintableAsciiSequence(bytes: ByteArray): Boolean =
        bytes.all { byte -> byte.toInt() and 0xff in 0x20..0x7e }

    /**
     * Only the first count entries are checked, and the first null found is reported by its index.
     */
    @JvmStatic
    fun checkElementsNotNull(count: Int, array: Array<Any?>) {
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
        // multiplyExact throws ArithmeticException instead of wrapping when the seconds value is
        // too large to hold in milliseconds.
        val dateMillis = Math.multiplyExact(draft.row.dateSeconds, 1000L)
        val createdAt = source.createdAt
        val body = source.body
        return MmsTextDraftPromotionEvidence(threadId, recipients, body, addressKey, dateMillis, createdAt, addresses)
    }

    /**
     * The key is checked before the value, so an entry with both null reports the null key.
     */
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

    /**
     * Only the reference is checked; the future's state and result are not examined.
     */
    @JvmStatic
    fun checkNotNull(future: ListenableFuture<*>?, template: String, arg: Any?) {
        if (future == null) {
            throw NullPointerException(Texts.formatTemplate(template, arg))
        }
    }

    /**
     * Returns staged drafts whose address list equals the target's recipients exactly. A missing
     * draft is skipped, while a failed resolution aborts the whole scan, because a malformed draft
     * could be one that matches.
     */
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
        for (selection in selections) {
            when (val result = StagingStore.resolveStagedDraft(gateway, selection, 0L)) {
                is StagedDraftFound -> {
                    val candidate = result.candidate
                    // List equality makes order and duplicates significant, so the same recipients
                    // in another order do not match.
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

    /**
     * Never returns; the thrown error carries the staged row's thread id and row id, so the
     * failure identifies the exact row.
     */
    @JvmStatic
    fun failWithStateError(
        draft: StagedDraft,
        detail: String,
        reason: DraftErrorReason,
    ): Nothing {
        val row = draft.row
        throw RecipientMismatchError(row.threadId, row.id, reason, detail)
    }

    /**
     * Same as failWithStateError with the reason fixed to PROMOTION_STATE_CONFLICT.
     */
    @JvmStatic
    fun failPromotionConflict(
        draft: StagedDraft,
        detail: String,
    ): Nothing = failWithStateError(
        draft,
        detail,
        DraftErrorReason.PROMOTION_STATE_CONFLICT,
    )

    // From DraftPromoter.6.kt.
    // Draft promotion: reserve/publish in place, promotion proof, recipient snapshot equality.
    lateinit var sessionRepository: SessionRepository

    // Matches the provider row against the source draft or the promoted send request; null when it is neither.
    @JvmStatic
    fun classifyHeader(
        repository: MmsTextDraftRepository,
        header: MmsTextDraftHeaderRow?,
        evidence: MmsTextDraftPromotionEvidence
    ): HeaderRole? {
        if (header == null) return null
        val source = evidence.source
        // These columns must hold for both roles: for example messageType 128, priority 129,
        // mmsVersion 18, the app's own package as creator and every report or status column null.
        // textOnly must be 0 when the manifest holds more than two text entries and 1 otherwise,
        // so 3 entries need 0 and 2 need 1.
        if (header.id != source.messageId ||
            header.threadId != source.expectedThreadId ||
            header.dateSentSeconds != 0L ||
            header.read != 1 ||
            header.seen != 1 ||
            header.messageType != 128 ||
            header.subject != null ||
            header.subjectCharset != null ||
            header.mmsMessageId != null ||
            header.contentType != "application/vnd.wap.multipart.related" ||
            header.contentLocation != null ||
            header.expiry != null ||
            header.textOnly != (if (evidence.logicalChildren.text.size - 2 > 0) 0 else 1) ||
            header.messageClass != "personal" ||
            header.mmsVersion != 18 ||
            header.messageSizeBytes.let { size ->
                size == null || size < 0L
            } ||
            header.priority != 129 ||
            header.status != null ||
            header.responseStatus != null ||
            header.retrieveStatus != null ||
            header.readReport != null ||
            header.reportAllowed != null ||
            header.retrieveText != null ||
            header.retrieveTextCharset != null ||
            header.readStatus != null ||
            header.contentClass != null ||
            header.deliveryReport != null ||
            header.deliveryTime != null ||
            header.responseText != null ||
            header.creator != repository.packageName ||
            header.locked != 0
        ) {
            return null
        }
        // Only date, box, transaction id and subscription tell the roles apart, and these are
        // exactly the four columns that publishDraft writes.
        val date = header.dateSeconds
        // SOURCE is the stored draft: the draft's date, box 3, the draft transaction id and
        // subscription -1.
        if (date == source.sourceDateSeconds &&
            header.messageBox == 3 &&
            header.transactionId == source.draftTransactionId &&
            header.subscriptionId == -1
        ) {
            return HeaderRole.SOURCE
        }
        // PROMOTED is the published request: the promotion date, box 4, the outgoing transaction
        // id and the selected subscription.
        if (date == evidence.promotionDateSeconds &&
            header.messageBox == 4 &&
            header.transactionId == evidence.outgoingTransactionId &&
            header.subscriptionId == evidence.selectedSubscriptionId
        ) {
            return HeaderRole.PROMOTED
        }
        return null
    }

    @JvmStatic
    fun throwIfNull(value: Any?, message: String) {
        if (value == null) {
            throw NullPointerException(message)
        }
    }

    /**
     * Proves an already-published promotion. It checks the header role and identity, requires the
     * tracking-dependent progress marker and the same recipients, checks size and SendReq bytes,
     * and finally confirms the recipient binding did not change while these reads ran.
     */
    @JvmStatic
    suspend fun promoteDraft(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget
    ): PromotionProof {
        coroutineContext.ensureActive()
        // The snapshot is taken first and compared last, so a binding change at any point during
        // verification fails.
        val targetSnapshot = MessagingUtils.recipientSnapshot(repository, target)
        val header = MmsDecoder.queryHeader(repository, evidence.source.messageId)
            ?: failPromotionConflict(evidence, "The promoted provider row is absent")
        if (classifyHeader(repository, header, evidence) != HeaderRole.PROMOTED) {
            failPromotionConflict(evidence, "The promoted header identity changed")
        }
        checkReservedIdentity(repository, evidence, HeaderRole.PROMOTED)
        val children = buildPromotion(repository, evidence)
        // The published state is accepted only with the progress marker that matches the
        // repository's progress-tracking capability.
        val expectedProgress =
            if (repository.capabilities.progressTracking) TrackedProgress else UntrackedProgress
        if (children.progress != expectedProgress) {
            failPromotionConflict(evidence, "The promoted child set is not exact")
        }
        if (children.recipients != target.recipients) {
            failPromotionConflict(evidence, "The promoted child set is not exact")
        }
        checkPromotionHeader(header, children, evidence)
        verifyProviderSendReq(repository, evidence, children)
        if (MessagingUtils.recipientSnapshot(repository, target) != targetSnapshot) {
            failPromotionConflict(evidence, "The promoted canonical recipient binding changed")
        }
        return PromotionProof(
            header = header,
            children = children,
            evidence = toDraftSummary(evidence, children)
        )
    }

    /**
     * (offset or byteCount) is negative when either value has its sign bit set, and size - offset
     * < byteCount avoids the overflow that offset + byteCount could cause. Example: size 10,
     * offset 8, byteCount 3 gives 2 < 3 and throws.
     */
    @JvmStatic
    fun checkByteRange(size: Long, offset: Long, byteCount: Long) {
        if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
        }
    }

    /**
     * promoteClone calls this after publishDraft, so any failed verification, whatever its type,
     * is reported as DraftCommitOutcomeUnknown: the caller cannot tell whether the publish took
     * effect. Cancellation still propagates unchanged.
     */
    @JvmStatic
    suspend fun promoteDraftCatching(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget
    ): PromotionProof {
        try {
            return promoteDraft(repository, evidence, target)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: TransactionException) {
            throw DraftCommitOutcomeUnknown(
                evidence.source.messageId,
                "verify published MMS text draft promotion",
                throwable
            )
        } catch (throwable: Exception) {
            throw DraftCommitOutcomeUnknown(
                evidence.source.messageId,
                "verify published MMS text draft promotion",
                throwable
            )
        }
    }

    /**
     * index == size is allowed, so this checks a position between elements, not an element index.
     */
    @JvmStatic
    fun checkIndexInBounds(index: Int, size: Int) {
        if (index < 0 || index > size) {
            throw IndexOutOfBoundsException(indexErrorMessage(index, size, "index"))
        }
    }

    /**
     * Proves the untouched source state before any write. It checks the header role, newest-draft
     * order, transaction identity, recipient set, size and SendReq bytes, and then the binding. It
     * does not check the progress marker, so promoteClone can decide what to do from whatever
     * progress it finds.
     */
    @JvmStatic
    suspend fun reserveDraft(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget
    ): PromotionProof {
        coroutineContext.ensureActive()
        val targetSnapshot = MessagingUtils.recipientSnapshot(repository, target)
        val header = MmsDecoder.queryHeader(repository, evidence.source.messageId)
            ?: failPromotionConflict(evidence, "The reserved draft disappeared")
        if (classifyHeader(repository, header, evidence) != HeaderRole.SOURCE) {
            failPromotionConflict(evidence, "The reserved source header changed")
        }
        verifyNewestDraftOrder(repository, evidence)
        checkReservedIdentity(repository, evidence, HeaderRole.SOURCE)
        val children = buildPromotion(repository, evidence)
        if (children.recipients != target.recipients) {
            failPromotionConflict(evidence, "The reserved recipient set changed")
        }
        checkPromotionHeader(header, children, evidence)
        verifyProviderSendReq(repository, evidence, children)
        if (MessagingUtils.recipientSnapshot(repository, target) != targetSnapshot) {
            failPromotionConflict(evidence, "The canonical recipient binding changed")
        }
        return PromotionProof(
            header = header,
            children = children,
            evidence = toDraftSummary(evidence, children)
        )
    }

    /**
     * The first bad bound decides the message. Example: (2, 1, 5) has both indexes within size, so
     * the message reads "end index (1) must not be less than start index (2)".
     */
    @JvmStatic
    fun checkIndexRange(start: Int, end: Int, size: Int) {
        if (start < 0 || end < start || end > size) {
            throw IndexOutOfBoundsException(
                if (start < 0 || start > size) {
                    indexErrorMessage(start, size, "start index")
                } else if (end < 0 || end > size) {
                    indexErrorMessage(end, size, "end index")
                } else {
                    formatMessage("end index (%s) must not be less than start index (%s)", end, start)
                }
            )
        }
    }

    /**
     * Rewrites the four role columns with a conditional update whose selection pins the other
     * header columns to their expected values, so a row changed by anyone else matches zero rows.
     * A fresh header read then decides the outcome, not the returned count.
     */
    @JvmStatic
    suspend fun publishDraft(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        proof: PromotionProof
    ) {
        // These are the values that classifyHeader requires for PROMOTED: promotion date, box 4,
        // outgoing transaction id and selected subscription.
        val extras = ContentValues().apply {
            put(Telephony.BaseMmsColumns.DATE, evidence.promotionDateSeconds)
            put(Telephony.BaseMmsColumns.MESSAGE_BOX, 4)
            put(Telephony.BaseMmsColumns.TRANSACTION_ID, evidence.outgoingTransactionId)
            put(Telephony.BaseMmsColumns.SUBSCRIPTION_ID, evidence.selectedSubscriptionId)
        }

        repository.checkAvailable()
        var failure: Exception? = null
        val updated = try {
            val messageId = evidence.source.messageId
            val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId)
            val threadId = evidence.source.expectedThreadId
            val transactionId = evidence.source.draftTransactionId
            // The draft's transaction id is "jmd-<token>" or "jm-<token>"; anything else does not parse.
            val parsedTransactionId: MmsTransactionId? = if (transactionId == null) {
                null
            } else {
                val kind: DraftKind?
                val token: String?
                if (transactionId.startsWith("jmd-")) {
                    kind = DraftKind.DRAFT
                    token = transactionId.substring(4)
                } else if (transactionId.startsWith("jm-")) {
                    kind = DraftKind.OUTGOING
                    token = transactionId.substring(3)
                } else {
                    kind = null
                    token = null
                }
                if (kind != null && token != null && TransactionToken.isValid(token)) {
                    MmsTransactionId(kind, token)
                } else {
                    null
                }
            }
            repository.contentResolver.update(
                uri,
                extras,
                "_id = ? AND thread_id = ? AND date = ? AND date_sent = ? AND msg_box = ? AND read = ? AND seen = ? " +
                    "AND sub IS NULL AND sub_cs IS NULL AND m_id IS NULL AND ct_l IS NULL AND exp IS NULL AND st IS NULL " +
                    "AND resp_st IS NULL AND retr_st IS NULL AND rr IS NULL AND " +
                    "rpt_a IS NULL AND retr_txt IS NULL AND retr_txt_cs IS NULL AND " +
                    "read_status IS NULL AND ct_cls IS NULL AND d_rpt IS NULL AND " +
                    "d_tm IS NULL AND resp_txt IS NULL AND text_only = ? AND ct_t = ? AND " +
                    "m_cls = ? AND m_type = ? AND v = ? AND m_size = ? AND pri = ? AND " +
                    "tr_id = ? AND sub_id = ? AND creator = ? AND locked = ?",
                MessagingUtils.updateSelectionArgs(
                    repository,
                    messageId,
                    threadId,
                    parsedTransactionId!!,
                    proof.evidence
                )
            )
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            failure = throwable
            null
        }
        // The update targets a single _id, so a count outside 0..1 is impossible for a correct
        // provider and is reported as an unknown outcome.
        if (updated != null && updated !in 0..1) {
            throw DraftCommitOutcomeUnknown(
                evidence.source.messageId,
                "publish MMS text draft promotion",
                IllegalStateException(
                    "Provider returned an impossible promotion update count"
                )
            )
        }
        // A failing read leaves the outcome unknown; its error is attached as suppressed to the
        // update failure, if any, so both are kept.
        val postcondition = try {
            MmsDecoder.queryHeader(repository, evidence.source.messageId)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            failure?.addSuppressed(throwable)
            throw DraftCommitOutcomeUnknown(
                evidence.source.messageId,
                "publish MMS text draft promotion",
                failure ?: throwable
            )
        }
        // PROMOTED means the write took effect even if the update threw. SOURCE with zero rows and
        // no exception means the pinned selection did not match, which is a concurrent mutation.
        // Every other case, including an unclassifiable header, is unknown.
        when (classifyHeader(repository, postcondition, evidence)) {
            HeaderRole.PROMOTED -> Unit
            HeaderRole.SOURCE -> if (updated == 0 && failure == null) {
                throw DraftConcurrentMutation(
                    "publish MMS text draft promotion",
                    evidence.source.messageId
                )
            } else {
                throw DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "publish MMS text draft promotion",
                    failure
                        ?: IllegalStateException("Published header postcondition is unknown")
                )
            }

            null -> throw DraftCommitOutcomeUnknown(
                evidence.source.messageId,
                "publish MMS text draft promotion",
                failure
                    ?: IllegalStateException("Published header postcondition is unknown")
            )
        }
    }

    // From DraftPromoter.7.kt.
    @JvmStatic
    fun requireValidRange(start: Int, end: Int, size: Int) {
        // Same checks as checkRangeIndexes, but the messages use the fromIndex/toIndex wording.
        if (start < 0 || end > size) {
            throw IndexOutOfBoundsException("fromIndex: $start, toIndex: $end, size: $size")
        }
        if (start > end) {
            throw IllegalArgumentException("fromIndex: $start > toIndex: $end")
        }
    }

    // Reads the column, foreign key and index metadata of a table with PRAGMA queries.
    @JvmStatic
    fun readTableSchema(connection: Q0.a_2, tableName: String): N0.l_2 {
        val columns: Map<String, N0.i> = connection.Q("PRAGMA table_info(`$tableName`)").use { statement ->
            if (!statement.M()) {
                emptyMap()
            } else {
                val nameIndex = V2.g_2.j(statement, "name")
                val typeIndex = V2.g_2.j(statement, "type")
                val notNullIndex = V2.g_2.j(statement, "notnull")
                val primaryKeyIndex = V2.g_2.j(statement, "pk")
                val defaultValueIndex = V2.g_2.j(statement, "dflt_value")
                buildMap<String, N0.i> {
                    do {
                        val name = statement.j(nameIndex)
                        put(
                            name,
                            N0.i(
                                name,
                                statement.j(typeIndex),
                                statement.A(notNullIndex) != 0L,
                                statement.A(primaryKeyIndex).toInt(),
                                if (statement.I(defaultValueIndex)) {
                                    null
                                } else {
                                    statement.j(defaultValueIndex)
                                },
                                2,
                            ),
                        )
                    } while (statement.M())
                }
            }
        }

        val foreignKeys = connection.Q("PRAGMA foreign_key_list(`$tableName`)").use { statement ->
            val idIndex = V2.g_2.j(statement, "id")
            val sequenceIndex = V2.g_2.j(statement, "seq")
            val parentTableIndex = V2.g_2.j(statement, "table")
            val onDeleteIndex = V2.g_2.j(statement, "on_delete")
            val onUpdateIndex = V2.g_2.j(statement, "on_update")
            val columnPairs = a.a_2.B0(statement)
            statement.reset()
            buildSet<N0.j> {
                while (statement.M()) {
                    if (statement.A(sequenceIndex) != 0L) {
                        continue
                    }
                    val id = statement.A(idIndex).toInt()
                    val childColumns = mutableListOf<String>()
                    val parentColumns = mutableListOf<String>()
                    for (pair in columnPairs.filter { it.a == id }) {
                        childColumns.add(pair.c)
                        parentColumns.add(pair.d)
                    }
                    add(
                        N0.j(
                            statement.j(parentTableIndex),
                            statement.j(onDeleteIndex),
                            statement.j(onUpdateIndex),
                            childColumns,
                            parentColumns,
                        ),
                    )
                }
            }
        }

        // When the name, origin or unique column lookup gives -1, the index set is null rather
        // than empty.
        val indexes = connection.Q("PRAGMA index_list(`$tableName`)").use { statement ->
            val nameIndex = V2.g_2.j(statement, "name")
            val originIndex = V2.g_2.j(statement, "origin")
            val uniqueIndex = V2.g_2.j(statement, "unique")
            if (
                nameIndex == -1 ||
                originIndex == -1 ||
                uniqueIndex == -1
            ) {
                null
            } else {
                // Only indexes whose origin is "c" are kept; if any of their lookups gives null,
                // the whole set becomes null instead of a partial one.
                var foundIndex = true
                val result = buildSet<N0.k_2> {
                    while (statement.M()) {
                        if ("c" != statement.j(originIndex)) {
                            continue
                        }
                        val index = a.a_2.D0(
                            connection,
                            statement.j(nameIndex),
                            statement.A(uniqueIndex) == 1L,
                        )
                        if (index == null) {
                            foundIndex = false
                            break
                        }
                        add(index)
                    }
                }
                if (foundIndex) {
                    result
                } else {
                    null
                }
            }
        }

        return N0.l_2(
            tableName,
            columns,
            foreignKeys,
            indexes,
        )
    }

    // Returns 0 when granted, -1 when the permission is denied and -2 when its app op is denied.
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int {
        // Returns -1 when the permission itself is denied or no package can be found for the uid,
        // -2 when the app op is not in mode 0, and 0 otherwise; a permission with no app op counts
        // as granted.
        val myPid = Process.myPid()
        val myUid = Process.myUid()
        var packageName: String? = context.packageName
        if (context.checkPermission(permission, myPid, myUid) != -1) {
            val op = AppOpsManager.permissionToOp(permission)
            if (op != null) {
                // A null package name is replaced by the first package of the uid, so the op check
                // always has a package to name.
                if (packageName == null) {
                    val packagesForUid = context.packageManager.getPackagesForUid(myUid)
                    if (packagesForUid == null || packagesForUid.size <= 0) {
                        return -1
                    }
                    packageName = packagesForUid[0]
                }
                val currentUid = Process.myUid()
                val currentPackageName = context.packageName
                val mode: Int
                // currentUid and myUid both come from Process.myUid(), so this branch is taken
                // whenever the package names agree.
                if (currentUid == myUid && Objects.equals(currentPackageName, packageName)) {
                    val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                    val callingUid = Binder.getCallingUid()
                    // The op is checked for the Binder calling uid first and, only if that gives
                    // mode 0, again for this process's uid and op package; a missing AppOpsManager
                    // counts as mode 1.
                    var result = if (appOpsManager == null) {
                        1
                    } else {
                        appOpsManager.checkOpNoThrow(op, callingUid, packageName)
                    }
                    if (result == 0) {
                        val opPackageName = context.opPackageName
                        result = appOpsManager?.checkOpNoThrow(op, myUid, opPackageName) ?: 1
                    }
                    mode = result
                } else {
                    mode = context.getSystemService(AppOpsManager::class.java)!!
                        .noteProxyOpNoThrow(op, packageName)
                }
                if (mode != 0) {
                    return -2
                }
            }
            return 0
        }
        return -1
    }

    /**
     * Re-reads the children after a write. If the read fails, the write's own failure is reported
     * as the cause with the read error suppressed on it; without a write failure, the read error
     * itself is the cause.
     */
    @JvmStatic
    suspend fun runWithErrorReport(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        operation: String,
        cause: Exception?,
    ): PromotionChildren {
        try {
            return buildPromotion(repository, evidence)
        } catch (e: CancellationException) {
            throw e
        } catch (e: TransactionException) {
            cause?.let { transactionFailure -> transactionFailure.addSuppressed(e) }
            throw DraftCommitOutcomeUnknown(
                evidence.source.id,
                operation,
                cause ?: e,
            )
        } catch (e: Exception) {
            cause?.let { transactionFailure -> transactionFailure.addSuppressed(e) }
            throw DraftCommitOutcomeUnknown(
                evidence.source.id,
                operation,
                cause ?: e,
            )
        }
    }

    /**
     * Takes the message first and the condition second, the reverse of the usual checkState order.
     */
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }

    @JvmStatic
    suspend fun readPartImageBytes(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        part: TextDraftPartRow,
    ): ByteArray {
        // The interruption state is cleared before the read and, through also, again after a read
        // that returned normally; a failed read skips the second clear.
        PromotionGuards.clearInterruption(repository)
        return try {
            MmsPartIo.readPart(
                repository.contentResolver,
                ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, part.rowId),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: SizeLimitException) {
            // An image over the size limit is recorded as a terminal outcome against the _data
            // field instead of being rethrown as a generic failure.
            PromotionGuards.noteTerminalOutcome(
                repository,
                evidence.source.id,
                "_data",
                "Promotion image exceeds the exact 8 MiB bound",
            )
        } catch (e: Exception) {
            // Other read errors become UnexpectedFailure, which names the operation and keeps the
            // original exception as its cause.
            throw UnexpectedFailure("read MMS promotion image part", e)
        }.also {
            PromotionGuards.clearInterruption(repository)
        }
    }

    // Classifies every child slot and picks the promotion step those states prove.
    @JvmStatic
    fun planPromotion(
        children: ArrayList<PromotionChildSlot>,
        actionPending: Boolean,
        source: MmsTextDraftPromotionEvidence,
    ): PromotionMarker {
        // When the flag is false no slot is examined and EmptyPromotionMarker is returned;
        // buildPromotion passes the subscription capability here.
        if (!actionPending) {
            return EmptyPromotionMarker
        }
        // Slot states: neutral only is NEUTRAL, neutral plus copy is COPYING_BINARY, neutral plus
        // promoted is PAIRED, promoted only is SELECTED; any other combination is a conflict.
        val statuses = children.map { slot ->
            when {
                slot.sourceChild != null && slot.promotedChild == null && slot.binaryCopy == null -> ChildDeliveryStatus.NEUTRAL
                slot.sourceChild != null && slot.promotedChild == null && slot.binaryCopy != null -> ChildDeliveryStatus.COPYING_BINARY
                slot.sourceChild != null && slot.promotedChild != null && slot.binaryCopy == null -> ChildDeliveryStatus.PAIRED
                slot.sourceChild == null && slot.promotedChild != null && slot.binaryCopy == null -> ChildDeliveryStatus.SELECTED
                else -> promotionConflict(
                    source,
                    "Promotion child slot is empty",
                )
            }
        }

        // If every slot is NEUTRAL, or there are no slots, indexOfFirst gives -1 and cloning
        // starts at index 0.
        val firstDestinationIndex = statuses.indexOfFirst { status ->
            status != ChildDeliveryStatus.NEUTRAL
        }
        if (firstDestinationIndex >= 0) {
            // A non-empty PAIRED prefix followed only by NEUTRAL slots names the next slot to
            // clone. Example: [PAIRED, PAIRED, NEUTRAL] gives NextPromotionMarker(2), while
            // [PAIRED, PAIRED] fails the size test and is handled below.
            val prefix = statuses.takeWhile { status -> status == ChildDeliveryStatus.PAIRED }
            val prefixPlusOneIsValid =
                prefix.isNotEmpty() &&
                    prefix.size < statuses.size &&
                    statuses.drop(prefix.size).all { status ->
                        status == ChildDeliveryStatus.NEUTRAL
                    }
            if (prefixPlusOneIsValid) {
                return NextPromotionMarker(prefix.size)
            }

            // One COPYING_BINARY slot with only PAIRED before it and only NEUTRAL after it resumes
            // that copy. Example: [PAIRED, COPYING_BINARY, NEUTRAL] gives PromotionIndexMarker(1).
            val partialIndex = statuses.indexOf(ChildDeliveryStatus.COPYING_BINARY)
            if (partialIndex >= 0) {
                val pairedBeforeValid =
                    statuses.take(partialIndex).all { status ->
                        status == ChildDeliveryStatus.PAIRED
                    }
                val neutralAfterValid =
                    statuses.drop(partialIndex + 1).all { status ->
                        status == ChildDeliveryStatus.NEUTRAL
                    }
                if (pairedBeforeValid && neutralAfterValid) {
                    return PromotionIndexMarker(partialIndex)
                }
            }

            // If every slot is PAIRED the loop finds nothing and falls through to
            // EndPromotionMarker(0), meaning every child is cloned and the neutral deletes can
            // start; otherwise it returns at the first non-PAIRED slot.
            for (baseIndex in statuses.indices) {
                if (statuses[baseIndex] == ChildDeliveryStatus.PAIRED) {
                    continue
                }
                // A SELECTED prefix followed only by PAIRED slots means the deletes are under way.
                // Example: [SELECTED, PAIRED, PAIRED] gives EndPromotionMarker(1), and all
                // SELECTED gives NoMigrationMarker.
                val migrationPrefix = statuses.takeWhile { status ->
                    status == ChildDeliveryStatus.SELECTED
                }
                if (
                    migrationPrefix.isNotEmpty() &&
                    migrationPrefix.size < statuses.size &&
                    statuses.drop(migrationPrefix.size).all { status ->
                        status == ChildDeliveryStatus.PAIRED
                    }
                ) {
                    return EndPromotionMarker(migrationPrefix.size)
                }
                // Any other mix, such as [SELECTED, NEUTRAL], is not a prefix that a step-by-step
                // promotion could leave behind and fails as a conflict.
                if (statuses.isNotEmpty()) {
                    for (status in statuses) {
                        if (status != ChildDeliveryStatus.SELECTED) {
                            promotionConflict(
                                source,
                                "Promotion child migration is not a deterministic prefix",
                            )
                        }
                    }
                }
                return NoMigrationMarker
            }
            return EndPromotionMarker(0)
        } else {
            return NextPromotionMarker(0)
        }
    }

    // From DraftPromoter.8.kt.

    @SuppressLint("StaticFieldLeak")
    lateinit var appContext: Context
    lateinit var scope: SessionRepository

    /**
     * Reads the stored address and part rows of the draft, checks them against the reserved
     * logical manifest and builds the promotion children.
     */
    suspend fun buildPromotion(
        repo: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence
    ): PromotionChildren {
        val caps = repo.capabilities
        // Each logical child may have both a neutral and a selected-subscription row, so the
        // bounds double with subscription support. Example: with it, the address bound is 258 and
        // 3 logical parts allow 6 part rows; without it, 129 and 3.
        val partLimit = if (caps.supportsSubscriptionId) 2 * 129 else 129
        val logicalPartLimit =
            evidence.logicalChildren.parts.size * (if (caps.supportsSubscriptionId) 2 else 1)
        ExecutorUtils.requireAvailableRepo(repo)
        val source = evidence.source
        val messageId = source.messageId
        val addressUri = MmsDecoder.addressUri(repo, messageId)
        // LIMIT asks for one row past the bound, so the count check below can see an overflow
        // instead of silently truncating.
        val addressSort = "_id ASC LIMIT ${partLimit + 1}"
        val addressCursor = repo.contentResolver.query(
            addressUri,
            DraftColumns.addressProjection(caps.supportsSubscriptionId),
            null,
            null,
            addressSort
        ) ?: MessagingUtils.throwReason(CursorUnavailableReason)
        val addresses = ArrayList<DraftAddressRow>(partLimit)
        var lastAddressId = 0L
        try {
            addressCursor.use { cursor ->
                while (cursor.moveToNext()) {
                    // The check fires when row partLimit + 1 arrives, before it is parsed.
                    if (addresses.size == partLimit) {
                        failPromotionConflict(evidence, "Promotion address count exceeds its bound")
                    }
                    val parsedAddress =
                        DraftColumns.readAddressRow(cursor, messageId, caps.supportsSubscriptionId)
                    val addressRowId = parsedAddress.rowId
                    // Ids must strictly increase, which confirms the ascending sort and excludes
                    // duplicates; the first row only needs an id above 0.
                    if (addressRowId <= lastAddressId) {
                        MessagingUtils.throwReason(
                            ProviderRejectedError("read ordered promotion addresses")
                        )
                    }
                    addresses.add(parsedAddress)
                    lastAddressId = addressRowId
                }
            }
        } catch (error: RejectedFieldException) {
            // A column that cannot be parsed is rejected against its own row id when known, or
            // else against the message id.
            ExecutorUtils.rejectField(repo, error.rowId ?: messageId, error.field, error.detail)
        }
        ExecutorUtils.requireAvailableRepo(repo)
        val partUri = MmsDecoder.partUri(repo, messageId)
        val partProjection = DraftColumns.partProjection(caps.supportsSubscriptionId)
        val partSort = "_id ASC LIMIT ${logicalPartLimit + 1}"
        val partCursor = repo.contentResolver.query(
            partUri,
            partProjection,
            null,
            null,
            partSort
        ) ?: MessagingUtils.throwReason(CursorUnavailableReason)
        val parts = ArrayList<TextDraftPartRow>(logicalPartLimit)
        var lastPartId = 0L
        try {
            partCursor.use { cursor ->
                while (cursor.moveToNext()) {
                    if (parts.size == logicalPartLimit) {
                        failPromotionConflict(evidence, "Promotion part count exceeds its bound")
                    }
                    val parsedPart =
                        DraftColumns.readPartRow(cursor, messageId, caps.supportsSubscriptionId)
                    val partRowId = parsedPart.rowId
                    if (partRowId <= lastPartId) {
                        MessagingUtils.throwReason(ProviderRejectedError("read ordered promotion parts"))
                    }
                    lastPartId = partRowId
                    parts.add(parsedPart)
                }
            }
        } catch (error: RejectedFieldException) {
            ExecutorUtils.rejectField(repo, error.rowId ?: messageId, error.field, error.detail)
        }
        val logicalChildren = evidence.logicalChildren
        // The manifest lists every logical address and then every logical part; its set form is
        // used for membership checks and the list keeps the slot order.
        val authoritativeKeys = buildList<PartResult> {
            for (address in logicalChildren.addresses.toList()) {
                add(AddressChild(address))
            }
            for (part in logicalChildren.parts.toList()) {
                add(PartChild(part))
            }
        }
        val rawChildren = authoritativeKeys.toSet()
        val mediaBytes = LinkedHashMap<PartResult, MutableList<PromotionBody>>()
        val signatureSeed = source.token
        addresses.forEach { address ->
            // 106 is the UTF-8 charset id of the MMS provider.
            val addressRole = when (address.type) {
                137 -> AddressRole.FROM
                151 -> AddressRole.TO
                else -> null
            }
            val enteredAddress = address.address
            // A token is made only for charset 106 and a known role. From must be the literal
            // insert-address-token, and To must already be in normalized form, meaning
            // normalization leaves it unchanged. Anything else is rejected.
            val addressToken = if (address.charset != 106 || addressRole == null) {
                null
            } else if (addressRole == AddressRole.FROM) {
                if (enteredAddress == "insert-address-token") {
                    PromotionTokens.addressToken(signatureSeed, addressRole, enteredAddress)
                } else {
                    null
                }
            } else {
                when (val parsedAddress = ExecutorUtils.textSource(enteredAddress)) {
                    is Normalized -> if (parsedAddress.value == enteredAddress) {
                        PromotionTokens.addressToken(signatureSeed, addressRole, enteredAddress)
                    } else {
                        null
                    }
                    is InvalidAddress -> null
                }
            } ?: ExecutorUtils.rejectField(
                repo,
                messageId,
                "address",
                "Promotion address is not an exact logical child"
            )
            val childIdentity = AddressChild(addressToken)
            // An address row whose token is not in the manifest is refused, so extra or altered
            // addresses cannot join the promotion.
            if (!(childIdentity in rawChildren)) {
                failPromotionConflict(evidence, "Promotion contains an unexpected address child")
            }
            // Rows are grouped per child identity, so a child can collect a neutral row and a
            // selected-subscription row.
            mediaBytes.getOrPut(childIdentity) { ArrayList() }.add(AddressRow(address))
        }
        val promotionParts = ArrayList<PromotionPartSignature>(parts.size)
        val selectedSlot = evidence.selectedSubscriptionId
        parts.forEach { part ->
            val sequence = part.sequence
            val dataPath = part.dataPath
            // Sequences 1 through 32 are attachment slots, and each must match exactly one logical
            // part with the same sequence.
            val nextPart = if (sequence >= 1 && sequence < 33) {
                val image = logicalChildren.parts.toList().singleOrNull { candidate ->
                    candidate.sequence == sequence
                } ?: failPromotionConflict(
                    evidence,
                    "Promotion contains an unexpected attachment part"
                )
                // A finished attachment row has no disposition and a non-empty data path; any
                // other row is accepted only as a copy in progress for the selected subscription.
                if (!isMatchingDraftRow(part, null) || (dataPath == null || dataPath.isEmpty())) {
                    // Otherwise only a resumable copy for the selected subscription is accepted.
                    if (!caps.supportsSubscriptionId ||
                        part.subscriptionId != selectedSlot ||
                        !isMatchingDraftRow(part, buildCopyKey(evidence)) ||
                        dataPath != null && dataPath.length <= 0
                    ) {
                        ExecutorUtils.rejectField(
                            repo,
                            messageId,
                            "mid",
                            "Promotion attachment part is not exact or resumable"
                        )
                    }
                    // CopyingBinary marks a copy whose bytes are not yet finalized.
                    // BinarySignature marks a finished image whose bytes are read and checked in
                    // the second pass below.
                    CopyingBinary(image)
                } else {
                    BinarySignature(image)
                }
            } else {
                // Inline rows must use charset 106 and carry no disposition, filename, ctt values
                // or data path; anything else gets no candidate and is rejected.
                val candidate = if (part.charset != 106 ||
                    part.contentDisposition != null ||
                    part.filename != null ||
                    part.contentTypeStart != null ||
                    part.contentTypeType != null ||
                    dataPath != null
                ) {
                    null
                } else {
                    val inlineText = part.text
                    // Only sequence -1 (SMIL) and 0 (text) have a canonical inline form, and every
                    // stored metadata column must equal it exactly before a part token is built.
                    val canonicalInline = when (sequence) {
                        -1 -> inlineText?.let {
                            CanonicalPart(
                                "application/smil",
                                "smil.xml",
                                "<smil>",
                                "smil.xml",
                                it
                            )
                        }
                        0 -> inlineText?.let {
                            CanonicalPart(
                                "text/plain",
                                "text-0.txt",
                                "<text-0>",
                                "text-0.txt",
                                it
                            )
                        }
                        else -> null
                    }
                    if (canonicalInline == null ||
                        part.contentType != canonicalInline.contentType ||
                        part.name != canonicalInline.name ||
                        part.contentId != canonicalInline.contentId ||
                        part.contentLocation != canonicalInline.contentLocation ||
                        inlineText != canonicalInline.body
                    ) {
                        null
                    } else {
                        PromotionTokens.buildPart(
                            signatureSeed,
                            part.sequence,
                            canonicalInline.contentType,
                            canonicalInline.name,
                            canonicalInline.contentId,
                            canonicalInline.contentLocation,
                            canonicalInline.body
                        )
                    }
                }
                InlineSignature(
                    candidate ?: ExecutorUtils.rejectField(
                        repo,
                        messageId,
                        "mid",
                        "Promotion inline part is not an exact logical child"
                    )
                )
            }
            promotionParts += nextPart
        }
        // This preflight groups part rows by child before any image bytes are read, so ambiguous
        // subscriptions are rejected without reading large payloads.
        val partPreflight = LinkedHashMap<PartResult, MutableList<PromotionChildPreflight>>()
        for ((row, signature) in parts.zip(promotionParts)) {
            partPreflight.getOrPut(PartChild(signature.part)) { ArrayList() }
                .add(PromotionChildPreflight(row.subscriptionId, signature is CopyingBinary))
        }
        // The address and part groups together must cover exactly the manifest, with nothing
        // missing and nothing extra.
        if ((mediaBytes.keys + partPreflight.keys) != rawChildren) {
            failPromotionConflict(evidence, "Promotion child manifest coverage is incomplete")
        }
        // Each logical child appears once per neutral, selected or copying subscription row.
        for (key in authoritativeKeys) {
            val entries: List<PromotionChildPreflight> = when (key) {
                is AddressChild -> (mediaBytes[key] ?: emptyList()).map {
                    PromotionChildPreflight(it.subscriptionId, false)
                }
                is PartChild -> partPreflight[key] ?: emptyList()
            }
            if (entries.isEmpty()) {
                failPromotionConflict(evidence, "Promotion is missing a manifest child")
            }
            // Example with selected subscription 2: rows (-1, not copying) and (2, not copying)
            // form a pair; (-1, not copying) and (2, copying) form a copy in progress; a copy
            // alone, or two neutral rows, is ambiguous.
            if (caps.supportsSubscriptionId) {
                val neutralCount = entries.count { it.subscriptionId == -1 && !it.copying }
                val selectedCount = entries.count { it.subscriptionId == selectedSlot && !it.copying }
                val copyCount = entries.count { it.subscriptionId == selectedSlot && it.copying }
                if (entries.size !in 1..2 ||
                    !entries.all { it.subscriptionId == -1 || it.subscriptionId == selectedSlot } ||
                    neutralCount > 1 || selectedCount > 1 || copyCount > 1 ||
                    selectedCount > 0 && copyCount > 0 ||
                    copyCount > 0 && neutralCount != 1 ||
                    entries.size != neutralCount + selectedCount + copyCount
                ) {
                    failPromotionConflict(evidence, "Promotion child subscriptions are ambiguous")
                }
            } else if (entries.size != 1 || entries.first().subscriptionId != null) {
                failPromotionConflict(evidence, "Legacy promotion contains duplicate children")
            }
        }
        // The second pass reads the bytes of each finished image, checks its metadata, and
        // rebuilds its part token, which must equal the token from the first pass.
        for ((row, signature) in parts.zip(promotionParts)) {
            val record = when (signature) {
                is InlineSignature -> PartRecord(row)
                is BinarySignature -> {
                    // The bytes are read before the metadata checks, so the token below is built
                    // from the provider's current content.
                    val bytes = readPartImageBytes(repo, evidence, row)
                    val sequence = row.sequence
                    val index = sequence - 1
                    val contentType = row.contentType
                    // The image row must carry exactly the canonical metadata of its slot.
                    val imagePart = if (index >= 0 &&
                        contentType in MmsNaming.supportedContentTypes &&
                        row.charset == null &&
                        row.name == MmsNaming.fileName(index, contentType) &&
                        row.contentDisposition == null &&
                        row.contentId == MmsNaming.contentId(index) &&
                        row.contentLocation == MmsNaming.fileName(index, contentType) &&
                        row.filename == null &&
                        row.contentTypeStart == null &&
                        row.contentTypeType == null &&
                        !row.dataPath.isNullOrBlank() &&
                        row.text == null
                    ) {
                        PromotionTokens.binaryPart(
                            evidence.source.token,
                            sequence,
                            DraftAttachment(contentType, bytes)
                        )
                    } else {
                        null
                    }
                    if (imagePart == null) {
                        failWithStateError(
                            evidence,
                            "Promotion image bytes do not match its canonical metadata",
                            DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH
                        )
                    }
                    // A token that differs means the stored bytes no longer match what was
                    // reserved, which is an evidence mismatch and not a state conflict.
                    if (imagePart != signature.part) {
                        failWithStateError(
                            evidence,
                            "Promotion image bytes differ from the reserved manifest",
                            DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH
                        )
                    }
                    PartRecord(row, bytes)
                }
                is CopyingBinary -> PartRecord(row, copying = true)
            }
            val childIdentity = PartChild(signature.part)
            if (!(childIdentity in rawChildren)) {
                failPromotionConflict(evidence, "Promotion contains an unexpected part child")
            }
            mediaBytes.getOrPut(childIdentity) { ArrayList() }.add(record)
        }
        val slots = ArrayList<PromotionChildSlot>(authoritativeKeys.size)
        for (key in authoritativeKeys) {
            val bodies = mediaBytes[key] ?: emptyList()
            if (bodies.isEmpty()) {
                failPromotionConflict(evidence, "Promotion is missing a manifest child")
            }
            // The groups are split into neutral (subscription -1), selected, and copy rows, and
            // the same ambiguity rules as the preflight are applied now that the records hold
            // bytes.
            val neutral = bodies.filter { it.subscriptionId == -1 && !it.copying }
            val selected = bodies.filter {
                it.subscriptionId == evidence.selectedSubscriptionId && !it.copying
            }
            val copies = bodies.filter {
                it.subscriptionId == evidence.selectedSubscriptionId && it.copying
            }
            if (repo.capabilities.supportsSubscriptionId) {
                if (!bodies.all {
                        it.subscriptionId == -1 || it.subscriptionId == evidence.selectedSubscriptionId
                    } ||
                    neutral.size > 1 || selected.size > 1 || copies.size > 1 ||
                    selected.isNotEmpty() && copies.isNotEmpty() ||
                    bodies.size != neutral.size + selected.size + copies.size ||
                    bodies.size !in 1..2
                ) {
                    failPromotionConflict(evidence, "Promotion child subscriptions are ambiguous")
                }
            } else if (bodies.size != 1 || bodies.first().subscriptionId != null) {
                failPromotionConflict(evidence, "Legacy promotion contains duplicate children")
            }
            // When a child has both a neutral and a selected row, the two must agree under their
            // comparison key and, for images, byte for byte.
            if (neutral.isNotEmpty() && selected.isNotEmpty()) {
                val neutralBody = neutral.first()
                val selectedBody = selected.first()
                val sameCopy = if (neutralBody is AddressRow && selectedBody is AddressRow) {
                    DraftAddressRow.comparisonKey(neutralBody.row) ==
                        DraftAddressRow.comparisonKey(selectedBody.row)
                } else if (neutralBody is PartRecord && selectedBody is PartRecord) {
                    TextDraftPartRow.comparisonKey(neutralBody.row) ==
                        TextDraftPartRow.comparisonKey(selectedBody.row) &&
                        neutralBody.bytes contentEquals selectedBody.bytes
                } else {
                    false
                }
                if (!sameCopy) {
                    failPromotionConflict(evidence, "Neutral and selected child copies differ")
                }
            }
            slots.add(
                PromotionChildSlot(
                    key,
                    neutral.firstOrNull(),
                    selected.firstOrNull(),
                    copies.firstOrNull() as? PartRecord,
                    if (repo.capabilities.supportsSubscriptionId) null else bodies.first()
                )
            )
        }
        // The manifest is checked again after the part records were added, so the groups cover the
        // manifest exactly.
        if (mediaBytes.keys != rawChildren) {
            failPromotionConflict(evidence, "Promotion child manifest coverage is incomplete")
        }
        // The first address child is the sender; the rest are the recipients.
        val recipients = slots.filter { it.key is AddressChild }
            .drop(1)
            .map { (it.primary as AddressRow).row.address }
        // The text body must come from the single sequence-0 slot and must not be null.
        val textSlot = slots.singleOrNull { (it.key as? PartChild)?.part?.sequence == 0 }
            ?: failPromotionConflict(evidence, "Promotion text part is absent")
        val text = (textSlot.primary as PartRecord).row.text
            ?: failPromotionConflict(evidence, "Promotion text body is absent")
        // The logical parts include SMIL and text, so attachments use sequences 1 through size -
        // 2. Example: 4 logical parts give attachments at sequences 1 and 2.
        val attachments = (1..evidence.logicalChildren.parts.size - 2).map { sequence ->
            val slot = slots.singleOrNull { (it.key as? PartChild)?.part?.sequence == sequence }
                ?: failPromotionConflict(evidence, "Promotion attachment part is absent")
            val attachmentRecord = slot.primary as? PartRecord
                ?: failPromotionConflict(evidence, "Promotion attachment part has the wrong kind")
            val bytes = attachmentRecord.bytes
                ?: failPromotionConflict(evidence, "Promotion attachment payload is absent")
            DraftAttachment(attachmentRecord.row.contentType, bytes)
        }
        // The manifest rebuilt from the provider's recipients, text and attachments must equal the
        // reserved one exactly.
        if (PromotionTokens.buildManifest(evidence.source.token, recipients, text, attachments) !=
            evidence.logicalChildren
        ) {
            failWithStateError(
                evidence,
                "Provider children do not match the reserved logical manifest",
                DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH
            )
        }
        // The total is the UTF-8 length of the generated SMIL and the text plus all attachment
        // bytes; checkPromotionHeader compares it with the header's stored message size.
        val smilLength = MmsDecoder.utf8ByteLength(MmsNaming.smil(attachments))
            ?: throw IllegalStateException("Static SMIL must be valid UTF-8")
        val textLength = MmsDecoder.utf8ByteLength(text)
            ?: failPromotionConflict(evidence, "Promotion text body is malformed")
        val inlineBytes = smilLength.toLong() + textLength
        var attachmentBytes = 0L
        for (attachment in attachments) {
            attachmentBytes += attachment.bytes.size.toLong()
        }
        // The marker tells the caller which promotion step the read-back rows prove.
        val marker = planPromotion(slots, repo.capabilities.supportsSubscriptionId, evidence)
        return PromotionChildren(
            slots,
            recipients,
            text,
            attachments,
            inlineBytes + attachmentBytes,
            marker
        )
    }

    // From DraftPromoter.9.kt.
    suspend fun promoteChild(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget,
        children: PromotionChildren,
        marker: NextPromotionMarker,
    ): PromotionChildren {
        // The slot at the marker index must still hold its neutral row, which is cloned with the
        // selected subscription.
        val slot = children.slots[marker.index]
        val neutral = slot.neutral ?: run {
            failPromotionConflict(evidence, "The next neutral child is absent")
        }
        verifyPromotionTarget(repository, evidence, target)
        val image = neutral as? PartRecord
        // A neutral image is re-verified before cloning so the copy row starts from the expected
        // bytes.
        if (image?.binaryData != null) verifyPromotionImage(repository, evidence, image, "reverify neutral promotion image")
        MessagingUtils.requireAvailableContext(repository)
        var cloneFailure: Exception? = null
        try {
            // Addresses are cloned with addressValues and text parts with toPartValues. Image
            // parts use partValues with the copy key as disposition and no _data, so the new row
            // stays a copy in progress until copySelectedPromotionImage fills and finalizes it.
            when (val child = neutral) {
                is AddressRow -> repository.contentResolver.insert(
                    MmsDecoder.addressUri(repository, evidence.source.messageId),
                    addressValues(child.row, evidence.selectedSubscriptionId),
                )
                is PartRecord -> repository.contentResolver.insert(
                    MmsDecoder.partUri(repository, evidence.source.messageId),
                    if (child.binaryData == null) toPartValues(child.row, evidence.selectedSubscriptionId)
                    else partValues(child.row, evidence.selectedSubscriptionId, buildCopyKey(evidence)),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            cloneFailure = e
        }

        // An image clone keeps the same index with PromotionIndexMarker for the byte copy;
        // otherwise progress moves to the next slot, or ends. Example: a text child at index 2 of
        // 3 slots must give EndPromotionMarker(0).
        val expected = when {
            image?.binaryData != null -> PromotionIndexMarker(marker.index)
            marker.index + 1 == children.slots.size -> EndPromotionMarker(0)
            else -> NextPromotionMarker(marker.index + 1)
        }
        val updated = runWithErrorReport(
            repository,
            evidence,
            "clone selected MMS promotion child",
            cloneFailure,
        )
        // A clone that threw but did take effect still passes; only a state that is not the exact
        // expected one fails.
        if (updated.progress != expected) {
            Failures.throwReason(
                DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "clone selected MMS promotion child",
                    cloneFailure ?: IllegalStateException("Provider did not make the exact next clone transition"),
                ),
            )
        }
        return updated
    }

    suspend fun MmsTextDraftRepository.promoteClone(
        evidence: MmsTextDraftPromotionEvidence,
    ): MmsTextDraftPromotion {
        val inspection = promoteDraftToMms(this, evidence)
        // An already-published promotion returns its stored header identity without any write, so
        // a repeated call is a no-op.
        if (inspection.mode == HeaderRole.PROMOTED) {
            return MmsTextDraftPromotion(
                messageId = inspection.proof.header.messageId,
                threadId = inspection.proof.header.threadId,
                outgoingTransactionId = evidence.outgoingTransactionId,
                selectedSubscriptionId = evidence.selectedSubscriptionId,
                promotionDateSeconds = evidence.promotionDateSeconds,
                logicalChildren = evidence.logicalChildren,
            )
        }
        val target = inspection.target
        // With exact-children support the steps run in order: clone and copy, re-inspect, delete
        // the neutral rows, re-inspect, and require a selected-only state. Each re-inspection uses
        // reserveDraft, so the source header is proven untouched between steps.
        if (capabilities.exactChildren) {
            var proof = inspection.proof
            val children = proof.children
            if (children.progress is NextPromotionMarker || children.progress is PromotionIndexMarker) {
                advanceClone(evidence, target, children)
                proof = reserveDraft(this, evidence, target)
            }
            if (proof.children.progress is EndPromotionMarker) {
                deleteNeutralPromotionChildren(this, evidence, target, proof.children)
                proof = reserveDraft(this, evidence, target)
            }
            if (proof.children.progress != SelectedOnlyMarker) {
                failPromotionConflict(evidence, "Promotion children did not reach selected-only state")
            }
        } else if (inspection.proof.children.progress != ExactChildrenMarker) {
            failPromotionConflict(evidence, "Legacy promotion children are not exact")
        }
        // A fresh proof is taken right before the SendReq check and the publish, so the header
        // write uses children read just before it.
        val selectedOnly = reserveDraft(this, evidence, target)
        verifyProviderSendReq(this, evidence, selectedOnly.children)
        publishDraft(this, evidence, selectedOnly)
        // The published state is verified after the write; any failure there surfaces as an
        // unknown commit outcome.
        val promoted = promoteDraftCatching(this, evidence, target)
        return MmsTextDraftPromotion(
            messageId = promoted.header.messageId,
            threadId = promoted.header.threadId,
            outgoingTransactionId = evidence.outgoingTransactionId,
            selectedSubscriptionId = evidence.selectedSubscriptionId,
            promotionDateSeconds = evidence.promotionDateSeconds,
            logicalChildren = evidence.logicalChildren,
        )
    }

    // Advances one child per step until the children no longer wait for a clone or an image copy.
    suspend fun MmsTextDraftRepository.advanceClone(
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget,
        children: PromotionChildren,
    ) {
        var current = children
        while (true) {
            coroutineContext.ensureActive()
            // Each step returns the children read back from the provider, so the loop always acts
            // on provider state; any other marker ends it.
            when (val marker = current.progress) {
                is NextPromotionMarker -> current = promoteChild(this, evidence, target, current, marker)
                is PromotionIndexMarker -> current = copySelectedPromotionImage(this, evidence, target, current, marker)
                else -> return
            }
        }
    }

    // Hands the entries of the map to the consumer in chunks of at most 999.
    fun <K, V> forEachInChunks(map: e_2<K, V>, consumer: (j<K, V>) -> Unit) {
        val chunk: j<K, V> = e_2(999)
        // count tracks the entries added since the last hand-off. Example: 2000 entries give calls
        // after 999 and 1998 entries and a final call with the last 2.
        var count = 0
        for (i in 0 until map.c) {
            chunk.put(map.g(i), map.j(i))
            if (++count == 999) {
                consumer(chunk)
                chunk.clear()
                count = 0
            }
        }
        if (count > 0) consumer(chunk)
    }

    // From DraftPromoter.10.kt.
    // This file holds part of the draft promoter object: mapping DOM exception type names to
    // exceptions, and verifying the promotion image and its bytes. Members used here and declared
    // in other parts:
    //   fun failPromotionConflict(evidence: MmsTextDraftPromotionEvidence, message: String): Nothing
    //   fun failRepositoryError(evidence: MmsTextDraftPromotionEvidence, message: String, reason: DraftErrorReason): Nothing
    private const val TYPE_ABORT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR"
    private const val TYPE_CONSTRAINT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR"
    private const val TYPE_DATA_CLONE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR"
    private const val TYPE_DATA_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR"
    private const val TYPE_ENCODING_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR"
    private const val TYPE_HIERARCHY_REQUEST_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR"
    private const val TYPE_IN_USE_ATTRIBUTE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR"
    private const val TYPE_INVALID_CHARACTER_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR"
    private const val TYPE_INVALID_MODIFICATION_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR"
    private const val TYPE_INVALID_NODE_TYPE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR"
    private const val TYPE_INVALID_STATE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR"
    private const val TYPE_NAMESPACE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR"
    private const val TYPE_NETWORK_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR"
    private const val TYPE_NO_MODIFICATION_ALLOWED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR"
    private const val TYPE_NOT_ALLOWED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR"
    private const val TYPE_NOT_FOUND_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR"
    private const val TYPE_NOT_READABLE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR"
    private const val TYPE_NOT_SUPPORTED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR"
    private const val TYPE_OPERATION_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR"
    private const val TYPE_OPT_OUT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR"
    private const val TYPE_QUOTA_EXCEEDED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR"
    private const val TYPE_READ_ONLY_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR"
    private const val TYPE_SECURITY_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR"
    private const val TYPE_SYNTAX_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR"
    private const val TYPE_TIMEOUT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR"
    private const val TYPE_TRANSACTION_INACTIVE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR"
    private const val TYPE_UNKNOWN_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR"
    private const val TYPE_VERSION_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR"
    private const val TYPE_WRONG_DOCUMENT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR"

    fun fromDomExceptionType(type: String, message: String?): DomException {
        return try {
            // The wrapper is built once and passed to every known type. An unknown type throws
            // inside the try and is caught below, so one fallback builds the result.
            val wrapper = DomExceptionWrapper(DomExceptionType(26), null)
            when (type) {
                TYPE_ABORT_ERROR -> Coroutines.toDomException(DomExceptionType(0), message, wrapper)
                TYPE_CONSTRAINT_ERROR -> Coroutines.toDomException(DomExceptionType(1), message, wrapper)
                TYPE_DATA_CLONE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_DATA_CLONE_ERROR"), message, wrapper)
                TYPE_DATA_ERROR -> Coroutines.toDomException(DomExceptionType(3), message, wrapper)
                TYPE_ENCODING_ERROR -> Coroutines.toDomException(DomExceptionType(4), message, wrapper)
                TYPE_HIERARCHY_REQUEST_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR"), message, wrapper)
                TYPE_IN_USE_ATTRIBUTE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR"), message, wrapper)
                TYPE_INVALID_CHARACTER_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_INVALID_CHARACTER_ERROR"), message, wrapper)
                TYPE_INVALID_MODIFICATION_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR"), message, wrapper)
                TYPE_INVALID_NODE_TYPE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR"), message, wrapper)
                TYPE_INVALID_STATE_ERROR -> Coroutines.toDomException(DomExceptionType(10), message, wrapper)
                TYPE_NAMESPACE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_NAMESPACE_ERROR"), message, wrapper)
                TYPE_NETWORK_ERROR -> Coroutines.toDomException(DomExceptionType(12), message, wrapper)
                TYPE_NO_MODIFICATION_ALLOWED_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR"), message, wrapper)
                TYPE_NOT_ALLOWED_ERROR -> Coroutines.toDomException(DomExceptionType(14), message, wrapper)
                TYPE_NOT_FOUND_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_NOT_FOUND_ERROR"), message, wrapper)
                TYPE_NOT_READABLE_ERROR -> Coroutines.toDomException(DomExceptionType(16), message, wrapper)
                TYPE_NOT_SUPPORTED_ERROR -> Coroutines.toDomException(DomExceptionType(17), message, wrapper)
                TYPE_OPERATION_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_OPERATION_ERROR"), message, wrapper)
                TYPE_OPT_OUT_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_OPT_OUT_ERROR"), message, wrapper)
                TYPE_QUOTA_EXCEEDED_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR"), message, wrapper)
                TYPE_READ_ONLY_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_READ_ONLY_ERROR"), message, wrapper)
                TYPE_SECURITY_ERROR -> Coroutines.toDomException(DomExceptionType(22), message, wrapper)
                TYPE_SYNTAX_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_SYNTAX_ERROR"), message, wrapper)
                TYPE_TIMEOUT_ERROR -> Coroutines.toDomException(DomExceptionType(24), message, wrapper)
                TYPE_TRANSACTION_INACTIVE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR"), message, wrapper)
                TYPE_UNKNOWN_ERROR -> Coroutines.toDomException(DomExceptionType(26), message, wrapper)
                TYPE_VERSION_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_VERSION_ERROR"), message, wrapper)
                TYPE_WRONG_DOCUMENT_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR"), message, wrapper)
                else -> throw UnknownTypeException()
            }
        } catch (error: UnknownTypeException) {
            // The fallback keeps the raw type string and the message instead of failing.
            DomExceptionWrapper(0, type, message)
        }
    }

    suspend fun verifyPromotionImage(
        repo: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        part: PartResult,
        operation: String,
    ) {
        // Without captured bytes there is nothing to compare with, which is a conflict rather than
        // a read error.
        val bytes = part.binaryData ?: failPromotionConflict(
            evidence,
            "Promotion image proof is unavailable",
        )
        verifyPromotionBytes(repo, evidence, part, bytes, operation)
    }

    fun currentThreadId(): Long {
        return Thread.currentThread().id
    }

    suspend fun verifyPromotionBytes(
        repo: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        part: PartResult,
        bytes: ByteArray,
        operation: String,
    ) {
        // A part with no provider storage cannot be compared, so it fails before any read.
        if (part.part.providerStorage.isNullOrEmpty()) {
            failPromotionConflict(evidence, "Promotion image provider storage is unavailable")
        }
        val match = try {
            // The repository must be open before the comparison and again after it, so a close
            // during the read is not mistaken for a result.
            repo.requireOpen()
            MmsPartIo.signPart(
                repo.contentResolver,
                ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, part.part.partId),
                bytes,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throwReason(UnexpectedFailure(operation, error))
        }
        repo.requireOpen()
        // Anything other than MATCH means the provider bytes changed since they were captured,
        // which is an evidence mismatch.
        if (match != ImageMatchResult.MATCH) {
            failRepositoryError(
                evidence,
                "Promotion image bytes changed during $operation",
                DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH,
            )
        }
    }

}

// From DraftPromoter.2.kt:

fun parseRetrieveConf(
  request: RetrievedMmsRequest,
  recipient: String?,
): ParseOutcome {
  // Validates a retrieved MMS for storage and returns the first problem found: rejectedResult for
  // malformed input, failedResult for values the provider cannot hold or preserve.
  if (request.notificationMessageId <= 0L) {
    return rejectedResult("notificationMessageId", "Provider message ID must be positive")
  }
  val transactionId = request.expectedTransactionId
  if (transactionId.isBlank()) {
    return rejectedResult("expectedTransactionId", "Transaction ID must not be blank")
  }
  if (transactionId.contains('\u0000')) {
    return rejectedResult("expectedTransactionId", "Transaction ID must not contain NUL")
  }
  // The expected transaction id is bounded at 256, while message id, subject and root content type
  // below allow 16384.
  if (!ColumnBound.fits(256, transactionId)) {
    return failedResult("expectedTransactionId", "Transaction ID exceeds the provider action bound")
  }
  val retrieve = request.retrieveConf
  // The transaction id and message id inside the response are optional; only a present value is
  // checked.
  retrieve.transactionId?.let { value ->
    if (value.isBlank()) {
      return rejectedResult("retrieveConf.transactionId", "Transaction ID must not be blank")
    }
    if (value.contains('\u0000')) {
      return rejectedResult("retrieveConf.transactionId", "Transaction ID must not contain NUL")
    }
  }
  retrieve.messageId?.let { value ->
    if (value.isBlank()) {
      return rejectedResult("retrieveConf.messageId", "Message ID must not be blank")
    }
    if (value.contains('\u0000')) {
      return rejectedResult("retrieveConf.messageId", "Message ID must not contain NUL")
    }
    if (!ColumnBound.fits(16384, value)) {
      return failedResult("retrieveConf.messageId", "Message ID exceeds the provider action bound")
    }
  }
  // Without subject headers there must be no subject text. With them, only a decoded subject equal
  // to the given text, free of NUL, with a known charset and within the bound is kept.
  val subjectText =
    when (val headers = retrieve.subjectHeaders) {
      null -> {
        if (retrieve.subject != null) {
          return rejectedResult(
            "retrieveConf.subject",
            "Subject text is missing its decode provenance",
          )
        }
        MmsWriteSubject(text = null, charsetMibEnum = null)
      }
      else ->
        when (val decoding = headers.decoding) {
          is DecodedText -> {
            val decoded = decoding.text
            if (decoded != retrieve.subject) {
              return rejectedResult(
                "retrieveConf.subject",
                "Subject text and decode provenance disagree",
              )
            }
            if (decoded.contains('\u0000')) {
              return rejectedResult("retrieveConf.subject", "Subject must not contain NUL")
            }
            val charset =
              headers.charsetMibEnum
                ?: return rejectedResult(
                  "retrieveConf.subject",
                  "Decoded subject is missing its charset provenance",
                )
            try {
              MmsCharsets.nameFor(charset)
            } catch (exception: UnsupportedEncodingException) {
              return rejectedResult(
                "retrieveConf.subject",
                "Decoded subject has unsupported charset provenance",
              )
            }
            if (!ColumnBound.fits(16384, decoded)) {
              return failedResult("retrieveConf.subject", "Subject exceeds the provider action bound")
            }
            MmsWriteSubject(text = decoded, charsetMibEnum = charset)
          }
          // An empty or undecoded subject fails, because its raw bytes cannot be stored as they
          // were received.
          EmptyValue,
          is UnsupportedCharset,
          is UnsupportedCharsetName,
          is CharsetFailure,
          is OversizedBytes,
          -> {
            return failedResult(
              "retrieveConf.subject",
              "Telephony cannot durably preserve undecoded MMS subject bytes",
            )
          }
        }
    }
  val contentType = retrieve.rootContentType
  if (contentType.isBlank() || contentType.contains('\u0000')) {
    return rejectedResult(
      "retrieveConf.contentType",
      "Root content type is required",
    )
  }
  if (!ColumnBound.fits(16384, contentType)) {
    return failedResult(
      "retrieveConf.contentType",
      "Root content type exceeds the provider action bound",
    )
  }
  // A null status or 128 is accepted; any other explicit status is rejected.
  if (retrieve.retrieveStatus.let { it != null && it != 128 }) {
    return rejectedResult(
      "retrieveConf.retrieveStatus",
      "An explicit non-success RetrieveConf cannot be persisted",
    )
  }
  val fromHeader = retrieve.sender
  // From comes from the decoded header when present. Without it and without a recipient, the
  // record has no address; otherwise the recipient string is parsed and stored with charset 106.
  val fromRecord =
    if (fromHeader != null) {
      when (
        val result =
          decodeAddressResult(AddressHeaderField.FROM, "retrieveConf.from", fromHeader)
      ) {
        is SuccessValue -> result.value
        is Failure -> return ParseFailure(result.reason)
      }
    } else if (recipient == null) {
      ParsedAddressRecord(AddressHeaderField.FROM, address = null)
    } else {
      when (val result = parseAddress("retrieveConf.from", recipient)) {
        is SuccessfulAddress -> {
          // 106 is the UTF-8 charset number.
          ParsedAddressRecord(
            role = AddressHeaderField.FROM,
            address = result.value,
            rawAddress = recipient,
            charset = 106,
            addressType = result.addressType,
          )
        }
        is AddressFailureResult -> return ParseFailure(result.reason)
      }
    }
  // require throws IllegalArgumentException for a date of 0 or less and multiplyExact throws
  // ArithmeticException on overflow; each maps to its own rejection.
  val dateMillis =
    try {
      val dateSeconds = retrieve.dateEpochSeconds
      require(dateSeconds > 0L) { "MMS provider timestamp must be positive" }
      Math.multiplyExact(dateSeconds, 1000L)
    } catch (exception: IllegalArgumentException) {
      return rejectedResult("retrieveConf.dateEpochSeconds", "Date must be positive")
    } catch (exception: ArithmeticException) {
      return rejectedResult("retrieveConf.dateEpochSeconds", "Date overflows domain millis")
    }
  val addresses = mutableListOf<ParsedAddressRecord>()
  // Canonical addresses must be unique across From, To, Cc and Bcc; records with no canonical
  // address, such as tokens, are not deduplicated.
  val seenAddresses = HashSet<String>()
  val canonicalFromAddress = fromRecord.address
  canonicalFromAddress?.let { seenAddresses.add(it) }
  addresses.add(fromRecord)
  val addressGroups =
    listOf(
      AddressGroup(AddressHeaderField.TO, "recipients.to", retrieve.recipients.to),
      AddressGroup(AddressHeaderField.CC, "recipients.cc", retrieve.recipients.cc),
      AddressGroup(AddressHeaderField.BCC, "recipients.bcc", retrieve.recipients.bcc),
    )
  for (group in addressGroups) {
    for (entryWithIndex in group.addresses.withIndex()) {
      val entry = entryWithIndex.value
      val location = "${group.label}[${entryWithIndex.index}]"
      val record =
        when (val result = decodeAddressResult(group.role, location, entry)) {
          is SuccessValue -> result.value
          is Failure -> return ParseFailure(result.reason)
        }
      val canonical = record.address
      if (canonical != null && !seenAddresses.add(canonical)) {
        return rejectedResult(location, "Duplicate address appears in more than one MMS address role")
      }
      addresses.add(record)
      // The bound counts the From row too. Example: From plus 128 recipients passes, while a 129th
      // recipient makes 130 rows and fails.
      if (addresses.size > 129) {
        return failedResult("addresses", "Address row count exceeds the provider identity bound")
      }
    }
  }
  val retrievedParts = retrieve.parts
  if (retrievedParts.size > 128) {
    return failedResult("retrieveConf.parts", "Part count exceeds the exact incoming provider bound")
  }
  val parts = ArrayList<PreparedPart>(retrievedParts.size)
  for ((index, part) in retrievedParts.withIndex()) {
    val partContentType = part.contentType
    if (partContentType.isBlank() || partContentType.contains('\u0000')) {
      return rejectedResult("retrieveConf.parts[$index].contentType", "Content type is required")
    }
    if (!ExactColumnBound.fits(256, 1024, partContentType)) {
      return failedResult(
        "retrieveConf.parts[$index].contentType",
        "Content type exceeds the exact provider bound",
      )
    }
    // Other types may use any case, but text/plain and application/smil must be spelled in
    // lowercase; "Text/Plain" is rejected.
    if (!isPlainOrSmilType(partContentType) &&
      (
        partContentType.equals("text/plain", ignoreCase = true) ||
          partContentType.equals("application/smil", ignoreCase = true)
      )
    ) {
      return rejectedResult(
        "retrieveConf.parts[$index].contentType",
        "Inline provider content type must use its exact lowercase spelling",
      )
    }
    // The first metadata field that fails validation ends the parse with that field's failure.
    validatePartMetadata(part.name, "retrieveConf.parts[$index].name")?.let {
      return ParseFailure(it)
    }
    validatePartMetadata(part.filename, "retrieveConf.parts[$index].filename")?.let {
      return ParseFailure(it)
    }
    validatePartMetadata(part.contentId, "retrieveConf.parts[$index].contentId")?.let {
      return ParseFailure(it)
    }
    validatePartMetadata(part.contentLocation, "retrieveConf.parts[$index].contentLocation")?.let {
      return ParseFailure(it)
    }
    val inline = isPlainOrSmilType(partContentType)
    val data = part.data.copyOf()
    val text = part.text
    // Inline parts need decoded text, because only the text is stored for them, and it must fit
    // within 32768 bytes and characters with no NUL.
    if (inline && text == null) {
      return failedResult(
        "retrieveConf.parts[$index].data",
        "Telephony cannot safely persist undecoded inline text bytes",
      )
    }
    if (inline) {
      checkNotNull(text)
      if (data.size > 32768 || text.contains('\u0000') || !ExactColumnBound.fits(32768, 32768, text)) {
        return failedResult(
          "retrieveConf.parts[$index].data",
          "Inline text exceeds the safe Telephony provider text bound",
        )
      }
    }
    // SMIL parts are stored with sequence -1; the others keep their position.
    val sequence = if (partContentType.equals("application/smil", ignoreCase = true)) -1 else index
    // Inline parts keep their text, all others keep their bytes.
    parts.add(
      PreparedPart(
        sequence,
        partContentType,
        part.charset,
        part.name,
        part.filename,
        part.contentId,
        part.contentLocation,
        if (inline) text else null,
        data.size.toLong(),
        if (!inline) data else null,
      ),
    )
  }
  // A response with no parts is rejected only after every part present has been validated.
  if (parts.isEmpty()) {
    return rejectedResult("retrieveConf.parts", "RetrieveConf must contain at least one part")
  }
  // addExact makes the total fail on overflow instead of wrapping to a negative size.
  val totalSize =
    try {
      parts.fold(0L) { sum, part -> Math.addExact(sum, part.size) }
    } catch (exception: ArithmeticException) {
      return rejectedResult("retrieveConf.parts", "Combined part size overflows Long")
    }
  return ParseSuccess(
    PreparedRetrieveWrite(
      expectedTransactionId = transactionId,
      messageId = retrieve.messageId,
      dateMillis = dateMillis,
      rootContentType = retrieve.rootContentType,
      fromAddress = fromRecord.address,
      subjectText = subjectText,
      addresses = addresses,
      parts = parts,
      totalPartSize = totalSize,
      allPartsInlinePlainOrSmil = parts.all { part -> isPlainOrSmilType(part.contentType) },
      retrieveStatus = retrieve.retrieveStatus,
    ),
  )
}

/**
 * Wraps the string in a TextValue and returns it as a TextResult.
 */
fun textResult(text: String): TextResult = TextResult(TextValue(text))

fun partValues(
  row: TextDraftPartRow,
  subscriptionId: Int,
  contentDisposition: String,
): ContentValues {
  // check throws IllegalStateException unless the row is a finished attachment row with no
  // disposition, so only complete images can seed a copy.
  check(isMatchingDraftRow(row, null))
  // The copy gets the given disposition, null charset and text, and no _data, so its bytes stay
  // empty until copyPart writes them.
  return ContentValues().apply {
    put("seq", row.sequence)
    put("ct", row.contentType)
    putNull("chset")
    put("name", row.name)
    putNull("fn")
    put("cid", row.contentId)
    put("cl", row.contentLocation)
    put("cd", contentDisposition)
    putNull("ctt_s")
    putNull("ctt_t")
    putNull("text")
    put("sub_id", subscriptionId)
  }
}

/**
 * The order must match the part delete selection in deleteNeutralChildren: identity and metadata
 * first, then sequence-dependent columns, then subscription.
 */
fun messageSelectionArgs(row: TextDraftPartRow): Array<String> {
  val values =
    arrayListOf(
      row.rowId.toString(),
      row.messageId.toString(),
      row.sequence.toString(),
      row.contentType,
      checkNotNull(row.name),
      checkNotNull(row.contentId),
      checkNotNull(row.contentLocation),
    )
  // Sequence 1 adds the data path; other sequences add the charset and the inline text, and a null
  // value throws IllegalStateException.
  if (row.sequence == 1) {
    values.add(checkNotNull(row.dataPath))
  } else {
    values.add(checkNotNull(row.charset).toInt().toString())
    values.add(checkNotNull(row.text))
  }
  // The final "-1" restricts the match to the neutral row.
  values.add("-1")
  return values.toTypedArray()
}

/**
 * Produces the ten arguments for partSelection in its placeholder order; the subscription id is
 * last, and the disposition is the copy key when finalizing.
 */
fun partSelectionArgs(
  row: TextDraftPartRow,
  subscriptionId: Int,
  contentDisposition: String,
): Array<String> =
  arrayOf(
    row.rowId.toString(),
    row.messageId.toString(),
    row.sequence.toString(),
    row.contentType,
    checkNotNull(row.name),
    checkNotNull(row.contentId),
    checkNotNull(row.contentLocation),
    contentDisposition,
    checkNotNull(row.dataPath),
    subscriptionId.toString(),
  )

/**
 * Copies the address, type and charset of the neutral row unchanged and sets only the subscription
 * for the clone.
 */
fun addressValues(
  row: DraftAddressRow,
  subscriptionId: Int,
): ContentValues =
  ContentValues().apply {
    put("address", row.address)
    put("type", row.type)
    put("charset", row.charset)
    put("sub_id", subscriptionId)
  }

/**
 * Matches the address delete selection's placeholders; the final "-1" limits the match to the
 * neutral row.
 */
fun addressSelectionArgs(row: DraftAddressRow): Array<String> =
  arrayOf(
    row.rowId.toString(),
    row.messageId.toString(),
    row.address,
    row.type.toString(),
    row.charset.toString(),
    "-1",
  )

// From DraftPromoter.11.kt:
// @file:JvmName("DraftPromoter")  (the object DraftPromoter now holds the JVM class name)
// @file:JvmMultifileClass  (the object DraftPromoter now holds the JVM class name)

suspend fun clearMmsTextDraft(
    repository: MmsTextDraftRepository,
    target: PreparedMmsTextDraftTarget,
    expectedRevision: DraftRevision,
    ownedPredicate: DraftRevisionPredicate?,
) {
    // The recipient binding is resolved once here, and every later verifyRecipientBinding compares
    // against it before a delete.
    val originalTarget = DraftFailureMapper.resolveProviderThread(repository, target)
    // One row past the bound shows whether the scan was complete.
    val allDrafts =
        MmsDecoder.queryMessages(repository, target.expectedThreadId, 65, false, null)
    // A 65th row means the scan was incomplete, so nothing is deleted.
    if (allDrafts.size > 64) {
        throw DraftError.ProviderRejected(
            detail = "clear MMS draft requires a complete bounded published scan",
        )
    }

    val currentCandidates = mutableListOf<OwnedDraftCandidate>()
    // Every scanned draft must resolve as owned with exactly the target's recipients; a foreign,
    // duplicated or unreadable draft aborts the clear before any delete.
    for (scannedMessage in allDrafts) {
        when (val resolution =
            MmsDecoder.resolveLookup(
                repository = repository,
                draftReference = scannedMessage,
                expectedThreadId = target.expectedThreadId,
            )) {
            is DraftLookup.Owned -> {
                val candidate = resolution.draft
                val messageIdentifier = candidate.header.messageId
                if (candidate.draft.addresses != target.recipients) {
                    throw DraftError.Conflict(
                        target.expectedThreadId,
                        messageIdentifier,
                        DraftErrorReason.RECIPIENT_MISMATCH,
                        "Draft recipient set does not match the authoritative target",
                    )
                }
                currentCandidates += candidate
            }
            is DraftLookup.NotAvailable -> throw DraftFailureMapper.malformedNewestError(
                repository,
                target.expectedThreadId,
                resolution.draftReference,
            )
            is DraftLookup.ForeignOrDuplicate -> throw DraftError.Conflict(
                target.expectedThreadId,
                resolution.draftReference,
                DraftErrorReason.FOREIGN_NEWEST,
                "A foreign draft prevents exact deletion",
            )
        }
    }
    // The first candidate in scan order is treated as the current revision and the rest as older
    // revisions.
    val currentCandidate = currentCandidates.firstOrNull()
    if (currentCandidate != null) {
        val current = currentCandidate.draft
        // A null predicate makes invoke give null, not false, so only an explicit false rejects
        // the draft.
        if (current.draftRef != expectedRevision || ownedPredicate?.invoke(current) == false) {
            throw DraftFailureMapper.expectedRevisionMismatchError(
                repository,
                target.expectedThreadId,
                currentCandidate.header.messageId,
            )
        }
        // Staged drafts are deleted first and then older revisions from last to first; before each
        // delete the binding and the current header are re-verified and cancellation is checked.
        for (staged in findMatchingStagedDrafts(repository, target)) {
            currentCoroutineContext().ensureActive()
            DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
            verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
            currentCoroutineContext().ensureActive()
            repository.deleteDraftMessage(staged, "clear staged MMS text draft")
        }

        val olderCandidates = currentCandidates.drop(1)
        for (older in olderCandidates.asReversed()) {
            currentCoroutineContext().ensureActive()
            DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
            verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
            currentCoroutineContext().ensureActive()
            repository.deleteDraftMessage(older, "clear older MMS text draft revision")
        }
        DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
    } else {
        // With no current draft, the expected revision must not exist anywhere, and a malformed
        // lookup is reported rather than treated as absent.
        when (val expectedHeader = MmsDecoder.queryHeaderRow(repository, expectedRevision.messageId)) {
            MmsTextDraftHeaderRowResult.NotFound -> Unit
            is MmsTextDraftHeaderRowResult.Found -> throw DraftError.Conflict(
                target.expectedThreadId,
                expectedHeader.row.messageId,
                DraftErrorReason.NEWEST_CHANGED,
                "Expected revision still exists outside the exact draft target",
            )
            is MmsTextDraftHeaderRowResult.Malformed -> throw DraftFailureMapper.malformedNewestError(
                repository,
                target.expectedThreadId,
                expectedHeader.draftReference,
            )
        }
        // Staged copies are still removed in this case, with the promotion state re-verified
        // before each one and once more at the end.
        for (staged in findMatchingStagedDrafts(repository, target)) {
            DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
            verifyPromotionState(repository, target, expectedRevision)
            currentCoroutineContext().ensureActive()
            repository.deleteDraftMessage(staged, "clear staged MMS text draft")
        }
        DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
        verifyPromotionState(repository, target, expectedRevision)
        return
    }

    // Before the current draft is deleted, its header must still match, no matching staged draft
    // may have reappeared, and exactly one draft may remain in the thread.
    verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
    if (findMatchingStagedDrafts(repository, target).isNotEmpty()) {
        throw DraftError.Conflict(
            target.expectedThreadId,
            expectedRevision.messageId,
            DraftErrorReason.NEWEST_CHANGED,
            "A matching staged draft appeared during clear",
        )
    }
    // Asking for two rows is enough to tell one remaining draft from several.
    val postDeleteDrafts =
        MmsDecoder.queryMessages(repository, target.expectedThreadId, 2, false, null)
    if (postDeleteDrafts.size != 1) {
        throw DraftFailureMapper.expectedRevisionMismatchError(
            repository,
            target.expectedThreadId,
            expectedRevision.messageId,
        )
    }
    DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
    verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
    currentCoroutineContext().ensureActive()
    repository.deleteDraftMessage(currentCandidate, "clear current MMS text draft revision")
    // After the delete, no owned newest draft may remain, and a failed lookup is rethrown.
    when (val postDeleteResolution =
        MmsDecoder.queryNewestDraft(
            repository = repository,
            expectedThreadId = target.expectedThreadId,
            expectedAddresses = target.recipients,
        )) {
        NewestDraftResult.Absent -> Unit
        is NewestDraftResult.Owned -> throw DraftFailureMapper.expectedRevisionMismatchError(
            repository,
            target.expectedThreadId,
            postDeleteResolution.draft.header.messageId,
        )
        is NewestDraftResult.Failed -> throw postDeleteResolution.failure
    }
}

fun checkPromotionHeader(header: CheckMessageHeaderRow, children: PromotionResolution.Children, evidence: MmsTextDraftPromotionEvidence) {
    val headerSize = header.messageSizeBytes
    val childrenSize = children.messageSizeBytes
    // A null stored size fails like a different one. Example: SMIL 200 bytes, text 50 and one
    // 10000-byte attachment give 10250, which must equal the header's message size.
    if (headerSize == null || headerSize != childrenSize) {
        failPromotionConflict(
            evidence = evidence,
            message = "Promotion header size differs from exact children",
        )
    }
}
