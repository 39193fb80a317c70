/*
 * Marks one outgoing MMS row as send-failed in the Telephony provider, guarding the row before and
 * after the write. run locks the shared mutex, reads the exact header and checks that its version
 * and thread id still match what the caller expects. It then resolves the row's current state and
 * chooses to apply, accept as already applied, or reject. On apply it writes the caller-built
 * values, rereads the row and checks it again. The result carries the provider's update count,
 * which is 0 when the state was already reached.
 */
package app.mms2

import android.content.ContentUris
import android.content.ContentValues
import android.provider.Telephony
import app.mms3.MmsTransactionId
import kotlinx.coroutines.sync.withLock

class MarkSendFailedWork(
    private val messageStore: MmsProviderStore,
    private val messageId: Long,
    private val expectedVersion: Int,
    private val expectedIdentity: MmsTransactionId,
    private val predicate: (MmsHeaderRow) -> Boolean,
    private val metadataBuilder: (MmsHeaderRow) -> Triple<ContentValues, String?, Array<String>?>,
) {
    suspend fun run(): PromotionInspectionResult {
        val target = DownloadNotificationState.SEND_FAILED
        val failureReason = "mark MMS send failed"

        // Holding the mutex across read, decide, write and reread keeps other code that locks the
        // same mutex from changing the row between the check and the update.
        return MmsRowHelpers.mutex.withLock {
            val outgoingHeader = messageStore.queryExactHeader(messageId)
                ?: ThreadMissing(messageId).failure()
            messageStore.validateSendReq(outgoingHeader)
            // The version and the decoded thread identity must still equal what the caller
            // observed, so a row that changed since then is refused before any write.
            if (outgoingHeader.version != expectedVersion ||
                outgoingHeader.threadId != expectedIdentity.decodeText()
            ) {
                GuardFailure("guard immutable MMS outgoing identity", messageId).failure()
            }
            MmsProviderStore.validateHeader(outgoingHeader)
            // Only a header with no protocol results may be marked, which stops the update from
            // overwriting delivery outcomes.
            if (!MmsProviderStore.hasNoProtocolResults(outgoingHeader)) {
                createFieldError(messageId, "protocolMetadata", "Outgoing semantic metadata is not neutral").failure()
            }

            val currentOutcome = MmsProviderStore.resolveMessageState(outgoingHeader)

            // Allowed transitions, keyed by the ordinals of the requested and the current state.
            val decision = when (target.ordinal) {
                0 -> TransitionRejected
                // Example: with a target ordinal of 1, a current ordinal of 0 applies, 1 is
                // already applied and any other value is rejected.
                1 -> when (currentOutcome.ordinal) {
                    0 -> TransitionApply
                    1 -> TransitionAlreadyApplied
                    else -> TransitionRejected
                }
                2 -> TransitionRejected
                3 -> when (currentOutcome.ordinal) {
                    2 -> TransitionApply
                    3 -> TransitionAlreadyApplied
                    else -> TransitionRejected
                }
                4 -> when (currentOutcome.ordinal) {
                    2 -> TransitionApply
                    4 -> TransitionAlreadyApplied
                    else -> TransitionRejected
                }
                else -> throw NoWhenBranchMatchedException()
            }

            when (decision) {
                TransitionAlreadyApplied -> {
                    // No write happens here, but the row must still satisfy the caller's predicate
                    // before it is reported as done with a count of 0.
                    if (!predicate(outgoingHeader)) {
                        GuardFailure(failureReason, messageId).failure()
                    }
                    PromotionInspectionResult(0, messageId)
                }
                TransitionRejected -> ConflictFailure(messageId, currentOutcome, target).failure()
                TransitionApply -> {
                    // The builder derives the values, where clause and arguments from the header
                    // just read. The where clause may be null.
                    val (values, where, selectionArgs) = metadataBuilder(outgoingHeader)

                    messageStore.ensureAvailable()
                    val transition = messageStore.contentResolver
                        .update(
                            ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId),
                            values,
                            where,
                            selectionArgs,
                        )

                    // The row is reread after the update so that every guard, the resulting state
                    // and the predicate are checked on what the provider actually stored.
                    val after = messageStore.queryExactHeader(messageId)
                    after?.let { messageStore.validateSendReq(it) }
                    if (after == null || after.messageKey != outgoingHeader.messageKey ||
                        after.timestamp != outgoingHeader.timestamp ||
                        after.version != expectedVersion ||
                        after.threadId != expectedIdentity.decodeText() ||
                        MmsProviderStore.resolveMessageState(after) != target ||
                        !predicate(after)
                    ) {
                        GuardFailure(failureReason, messageId).failure()
                    }
                    // The update targets a single id URI, so any count other than 0 or 1 is
                    // reported. This check runs after the guard, so a guard failure is raised
                    // first.
                    if (transition !in 0..1) {
                        UnexpectedProviderResult(failureReason, transition).failure()
                    }
                    PromotionInspectionResult(transition, messageId)
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
