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

object DraftPromoter {

    @JvmField
    var appContext: Context? = null

    @JvmField
    var cachedFlag: Boolean? = null

    @JvmField
    var component: SharedComponent? = null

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
        var current = children
        while (true) {
            coroutineContext.ensureActive()
            // The loop is driven by the provider's own marker. When it is no longer a child
            // marker, every neutral child is gone and the walk ends.
            val marker = current.marker as? ChildPromotionMarker ?: return
            val neutral = current.slots[marker.index].neutral
                ?: failInvariant(promotion, "The next paired neutral child is absent")
            // Source header, newest-draft order, transaction identity and recipient binding are
            // re-checked before every single delete, not once per batch.
            verifyMigrationUnchanged(session, promotion, target)
            if (neutral is NeutralPartChild && neutral.image != null) {
                reverifyImage(session, promotion, neutral, "reverify neutral image before delete")
            }
            val operation = "delete neutral MMS promotion child"
            DraftGuards.awaitTurn(session)
            var failure: Exception?
            val deleted: Int? = try {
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
                        partSelectionArgs(neutral.part),
                    )
                }
                failure = null
                count
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A thrown delete is not fatal by itself. The re-read below decides, and the
                // exception is only reported if the provider state did not advance exactly.
                failure = e
                null
            }
            // The selection pins _id, so only 0 or 1 rows can match. Any other count aborts even
            // if the re-read would look correct.
            if (deleted != null && deleted !in 0..1) {
                Failures.fail(
                    ProviderMutationException(
                        promotion.draft.messageId,
                        operation,
                        IllegalStateException("Provider returned an impossible child delete count"),
                    )
                )
            }
            // Deleting the last slot must lead to the end marker. For 3 slots, deleting index 2
            // expects EndPromotionMarker and deleting index 0 expects child 1.
            val expected = if (marker.index + 1 == current.slots.size) {
                EndPromotionMarker
            } else {
                ChildPromotionMarker(marker.index + 1)
            }
            current = readChildrenAfter(session, promotion, operation, failure)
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
        val sourceHeaders = MmsQueries.headersByTransaction(session, draft.transactionId)
        val outgoingHeaders = MmsQueries.headersByTransaction(session, promotion.outgoingTransactionId)
        val owned = if (role == HeaderRole.SOURCE) sourceHeaders else outgoingHeaders
        val foreign = if (role == HeaderRole.SOURCE) outgoingHeaders else sourceHeaders
        val present = owned.singleOrNull() as? PresentHeader
        // The owned transaction id must resolve to exactly one readable header, that header must
        // be this draft, and the other transaction id must match nothing at all.
        if (present != null && present.header.id == draft.messageId && foreign.isEmpty()) {
            return
        }
        failConflict(
            promotion,
            "The reserved draft/outgoing transaction identity is not globally unique",
            DraftErrorReason.TRANSACTION_IDENTITY_CONFLICT,
        )
    }

    fun digitsOnly(text: String): String {
        val builder = StringBuilder()
        for (ch in text) {
            // Character.isDigit also accepts non-ASCII Unicode digits. For example, "+1 (555)"
            // becomes "1555".
            if (Character.isDigit(ch)) {
                builder.append(ch)
            }
        }
        return builder.toString()
    }

    suspend fun verifyMigrationUnchanged(
        session: ProviderSession,
        promotion: DraftPromotion,
        target: PromotionTarget,
    ) {
        coroutineContext.ensureActive()
        val binding = SupportUtils.resolveRecipientBinding(session, target)
        val header = MmsQueries.findHeader(session, promotion.draft.messageId)
            ?: failInvariant(promotion, "The reserved draft disappeared during migration")
        if (classifyHeader(session, header, promotion) != HeaderRole.SOURCE) {
            failInvariant(promotion, "The reserved source header changed during migration")
        }
        verifyNewestDraft(session, promotion)
        verifyTransactionIdentity(session, promotion, HeaderRole.SOURCE)
        // The binding is read before and after the checks above, so a change made while they ran
        // is still caught.
        if (SupportUtils.resolveRecipientBinding(session, target) != binding) {
            failInvariant(promotion, "The canonical recipient binding changed during migration")
        }
    }

    /** Integer division rounded towards positive infinity. */
    fun divideCeiling(dividend: Int, divisor: Int): Int {
        val mode = RoundingMode.CEILING
        if (divisor == 0) {
            throw ArithmeticException("/ by zero")
        }
        val quotient = dividend / divisor
        val remainder = dividend - divisor * quotient
        if (remainder == 0) {
            return quotient
        }
        // +1 when the exact result is positive, -1 when negative
        val sign = (dividend xor divisor) shr 31 or 1
        // The mode is fixed to CEILING, so only that branch is taken. For example, 7/2 gives 3
        // remainder 1 with sign +1, so it returns 4, while -7/2 gives -3 remainder -1 with sign
        // -1, so it stays -3.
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

    fun verifyNewestDraft(session: ProviderSession, promotion: DraftPromotion) {
        val draft = promotion.draft
        // At most two drafts are fetched: the first must be this draft, and the second only serves
        // to check the order.
        val drafts = MmsQueries.queryDrafts(session, draft.threadId, 2, false, null)
        val newest = drafts.firstOrNull() as? PresentHeader
            ?: failInvariant(promotion, "The exact newest draft header is unavailable")
        val newestId = newest.header.id
        if (newestId != draft.messageId) {
            failInvariant(promotion, "A newer or different provider draft exists")
        }
        val nextId = drafts.getOrNull(1)?.let { Failures.headerId(it) }
        // The next draft must have a strictly smaller id. An equal or larger id means the
        // provider's descending order cannot be relied on.
        if (nextId != null && nextId >= newestId) {
            Failures.fail(DraftOrderException("verify descending MMS draft order before promotion"))
        }
    }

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
                // With a null predicate only the revision is compared.
                if (current != revision || predicate != null && !predicate(draft)) {
                    Failures.fail(DraftGuards.draftConflict(session, threadId, current.messageId))
                }
            }
        }
    }

    fun resolveInteger(context: Context, attributeResId: Int, defaultValue: Int): Int {
        val value = SupportUtils.resolveAttribute(context, attributeResId)
        // Only decimal integers are accepted. Hex integers and other types fall back to the
        // default.
        if (value != null && value.type == TypedValue.TYPE_INT_DEC) {
            return value.data
        }
        return defaultValue
    }

    fun requireNoDraft(session: ProviderSession, target: PromotionTarget, revision: DraftRevision) {
        val state = MmsQueries.threadDraftState(session, target.threadId, target.recipients)
        val threadId = target.threadId
        when (state) {
            NoThreadDraft -> {}
            is OwnedThreadDraft ->
                Failures.fail(DraftGuards.draftConflict(session, threadId, state.draft.revision.messageId))
            is ThreadDraftFailure -> Failures.fail(state.error)
        }
        // Besides the thread having no draft, the revision's message id must not exist anywhere,
        // and an unreadable lookup also fails.
        when (val lookup = MmsQueries.lookupHeader(session, revision.messageId)) {
            AbsentHeader -> {}
            is PresentHeader -> Failures.fail(DraftGuards.draftConflict(session, threadId, lookup.header.id))
            is UnreadableHeader -> Failures.fail(DraftGuards.unreadableDraft(session, threadId, lookup.cause))
        }
    }

    fun resolveInterpolator(
        context: Context,
        attributeResId: Int,
        defaultInterpolator: Interpolator,
    ): TimeInterpolator {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attributeResId, value, true)) {
            return defaultInterpolator
        }
        if (value.type != TypedValue.TYPE_STRING) {
            throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
        }
        val easing = value.string.toString()
        if (!isEasingType(easing, "cubic-bezier") && !isEasingType(easing, "path")) {
            // A string that is neither format is treated as an interpolator resource and loaded by
            // its resource id.
            return AnimationUtils.loadInterpolator(context, value.resourceId)
        }
        if (isEasingType(easing, "cubic-bezier")) {
            // 13 is the length of "cubic-bezier(". Together with the trailing ")" it is stripped,
            // so "cubic-bezier(0.2,0,0,1)" yields four points.
            val points = easing.substring(13, easing.length - 1).split(",")
                .dropLastWhile { it.isEmpty() }.toTypedArray()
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
        // 5 is the length of "path(". The closing ")" is stripped as well.
        val pathData = easing.substring(5, easing.length - 1)
        val path = Path()
        val nodes = SupportUtils.parsePathNodes(pathData)
        try {
            PathNode.toPath(nodes, path)
        } catch (e: RuntimeException) {
            // The path text is attached to the error so a bad theme value can be traced.
            throw RuntimeException("Error in parsing " + pathData, e)
        }
        return PathInterpolator(path)
    }
}
