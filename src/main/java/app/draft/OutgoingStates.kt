package app.draft

import app.mms2.MmsTextDraftPromotion
import app.mms2.MmsTextDraftPromotionEvidence

/**
 * State groupings and pure predicates over outgoing operation states.
 */
internal object OutgoingStates {

    /**
     * Prepared but not yet dispatching. OUTBOX_READY is the only member that is not also in
     * activeStates.
     */
    val outboxReadyStates: Set<DispatchState> = setOf(
        DispatchState.OUTBOX_READY,
        DispatchState.PDU_STAGED,
        DispatchState.CALLBACK_REGISTERED,
    )

    /**
     * Both members also belong to activeStates and inFlightStates.
     */
    val dispatchStates: Set<DispatchState> = setOf(
        DispatchState.DISPATCHING,
        DispatchState.DISPATCHED,
    )

    /**
     * Both members also belong to activeStates and inFlightStates.
     */
    val finalizePendingStates: Set<DispatchState> = setOf(
        DispatchState.FINALIZE_SENT_PENDING,
        DispatchState.FINALIZE_FAILED_PENDING,
    )

    /**
     * Includes COMPLETE and PRE_SUBMIT_RETRY_WAIT but never OUTBOX_READY. PRE_SUBMIT_RETRY_WAIT is
     * active without being in flight.
     */
    val activeStates: Set<DispatchState> = setOf(
        DispatchState.PDU_STAGED,
        DispatchState.CALLBACK_REGISTERED,
        DispatchState.DISPATCHING,
        DispatchState.DISPATCHED,
        DispatchState.PRE_SUBMIT_RETRY_WAIT,
        DispatchState.FINALIZE_SENT_PENDING,
        DispatchState.FINALIZE_FAILED_PENDING,
        DispatchState.SUBMISSION_UNCERTAIN,
        DispatchState.CLEANUP_PENDING,
        DispatchState.COMPLETE,
    )

    /** [activeStates] without PDU_STAGED. */
    val stagedExcludedStates: Set<DispatchState> = activeStates - DispatchState.PDU_STAGED

    /**
     * Equals activeStates minus PDU_STAGED, CALLBACK_REGISTERED and PRE_SUBMIT_RETRY_WAIT.
     * Membership changes here shift nonDispatchingStates too.
     */
    val inFlightStates: Set<DispatchState> = setOf(
        DispatchState.DISPATCHING,
        DispatchState.DISPATCHED,
        DispatchState.FINALIZE_SENT_PENDING,
        DispatchState.FINALIZE_FAILED_PENDING,
        DispatchState.SUBMISSION_UNCERTAIN,
        DispatchState.CLEANUP_PENDING,
        DispatchState.COMPLETE,
    )

    /** [inFlightStates] without DISPATCHING. */
    val nonDispatchingStates: Set<DispatchState> = inFlightStates - DispatchState.DISPATCHING

    /**
     * Compares a promotion record with its evidence field by field: message,
     * thread, transaction, subscription, date and logical children.
     */
    fun recordsMatch(
        publication: MmsTextDraftPromotion,
        batch: MmsTextDraftPromotionEvidence,
    ): Boolean = publication.messageId == batch.source.messageId &&
        publication.threadId == batch.source.expectedThreadId &&
        publication.outgoingTransactionId == batch.outgoingTransactionId &&
        publication.selectedSubscriptionId == batch.selectedSubscriptionId &&
        publication.promotionDateSeconds == batch.promotionDateSeconds &&
        publication.logicalChildren == batch.logicalChildren

    /**
     * An InvalidState rejection naming the operation's state and the simple
     * class name of the stage revision.
     */
    fun failureFor(operation: Operation, revision: StageRevision): Rejected = Rejected(InvalidState(operation.state, revision::class.simpleName ?: ""))

    /**
     * Advances [operation] to [next], requiring it to currently be in
     * [expected]. Anything else is an InvalidState failure naming both the
     * held state and the stage revision.
     */
    fun advanceIfInState(
        operation: Operation,
        revision: StageRevision,
        expected: DispatchState,
        next: DispatchState,
    ): RecoveryCommand = if (operation.state == expected) Update(operation.copy(state = next)) else failureFor(operation, revision)
}
