package outgoing

import app.composer.image.ImageLeaseStore
import app.composer.image.LeaseConflict
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseResolved
import app.composer.image.OutgoingReleased
import app.composer.image.OutgoingTransferred
import app.composer.image.StoreAccessor
import app.messaging3.ComposerTarget
import app.messaging3.LeaseState
import app.messaging3.ReleaseRefused
import app.messaging3.ReleasedLeaseState
import app.messaging3.RetainedLeaseState
import app.messaging3.TransferUnconfirmed
import core.GroupMmsComposerWorkflow
import app.composer.image.ComposerImageToken
import app.draft.DraftUnavailableFailure
import app.messaging3.AttemptFailure
import app.messaging3.GroupMmsPromotionAttempt
import app.messaging3.SendFailureCause
import app.status.FailedStatus
import mmsdispatch.DispatchedOutcome
import app.messaging3.ReceiptStatus
import app.mms2.DraftErrorReason
import app.mms2.RecipientMismatchError
import app.mms2.ThreadRecipients
import lease.DraftLoaded
import messaging.EditableDraft

/** Moves a group MMS composer image lease of [leaseStore] into the outgoing message of [workflow]. */
class GroupMmsComposerImageOutgoingCoordinator internal constructor(
    internal val leaseStore: ImageLeaseStore,
    val workflow: GroupMmsComposerWorkflow,
) {
    // region C
    /**
     * Settles an outgoing composer image lease of [thread] held by [ownerKey]: a released lease is
     * done; a transferred one (the send holds the image) gives up its private copy and is then
     * released; a lease still transferring, bound to another thread, or whose release the store
     * refuses stays with the composer (retained).
     */
    internal suspend fun reconcileOutgoing(
        thread: Pair<Long, ComposerTarget>,
        ownerKey: LeaseOwnerKey,
        state: StoreAccessor,
    ): LeaseState {
        if (state.store.targetBinding?.threadId != thread.first) return RetainedLeaseState(state, ReleaseRefused(LeaseConflict))
        return when (state) {
            is OutgoingReleased -> ReleasedLeaseState(state.proof)
            is OutgoingTransferred -> when (val released = leaseStore.releaseLease(ownerKey, state.store.token)) {
                is LeaseResolved -> ReleasedLeaseState(state.proof)
                else -> RetainedLeaseState(state, ReleaseRefused(released))
            }
            else -> RetainedLeaseState(state, TransferUnconfirmed)
        }
    }
    // endregion C

    // region E
    /**
     * Sends the thread's draft, which holds the composer image of [state] (adopted under
     * [reservation]) and the text, as one MMS on subscription [mode]. A dispatched send leaves the
     * lease as it stands, retained (nothing here moves a committed lease outgoing, so the screen
     * lets the sent image go); a send that did not go is an AttemptFailure with its draft outcome.
     */
    internal suspend fun obtainLease(
        recipients: ThreadRecipients,
        reservation: ComposerImageToken,
        state: StoreAccessor,
        mode: Int,
        sendTimestamp: Long,
    ): ReceiptStatus {
        val draft = workflow.fetchThreadState(recipients)
        val sent = if (state.store.token != reservation || draft !is EditableDraft) {
            GroupMmsPromotionAttempt(
                DraftUnavailableFailure(
                    RecipientMismatchError(
                        recipients.threadId,
                        draft.let { it as? EditableDraft }?.draft?.draftRef?.messageId ?: -1L,
                        DraftErrorReason.PROMOTION_STATE_CONFLICT,
                        "The draft does not hold the leased image",
                    ),
                ),
                null,
            )
        } else {
            val image = ((workflow.loadDraft(recipients) as DraftLoaded).draft)?.attachment
            workflow.sendGroup(recipients, draft.draft?.text.orEmpty(), listOf(image), mode, sendTimestamp)
        }
        return if (sent.result is DispatchedOutcome) RetainedLeaseState(state, TransferUnconfirmed)
            else AttemptFailure(FailedStatus, SendFailureCause(sent.result))
    }
    // endregion E
}
