package app.draft

/**
 * Journal state of an outgoing MMS operation. OutgoingMmsProcessor picks each operation's next step
 * by the declaration order (ordinal 0 promoteDraft … 11 removeOperation), so the order is part of
 * the contract: reordering or inserting a constant sends operations to another step.
 */
enum class DispatchState {
    /** Journaled with its promotion evidence; the SMS draft is not yet promoted into the outbox. */
    PROMOTION_PENDING,
    /** Promoted into the provider's outbox; the final PDU is staged next. */
    OUTBOX_READY,
    /** The M-Send.req is staged; the callback is registered next. */
    PDU_STAGED,
    /** The callback PendingIntent is registered; the message is handed to the platform next. */
    CALLBACK_REGISTERED,
    /** The hand-off to SmsManager is under way and not yet acknowledged. */
    DISPATCHING,
    /** Handed to the platform; waiting for its callback. */
    DISPATCHED,
    /** Failed before submission; waiting for the retry time. */
    PRE_SUBMIT_RETRY_WAIT,
    /** The callback said sent; the provider row is marked sent next. */
    FINALIZE_SENT_PENDING,
    /** The send failed; the provider row is marked failed next. */
    FINALIZE_FAILED_PENDING,
    /** Whether the platform submitted the message is unknown; a delivery issue is recorded next. */
    SUBMISSION_UNCERTAIN,
    /** Finished; the staged PDU and callback record are cleaned up next. */
    CLEANUP_PENDING,
    /** Cleaned up; the operation is removed from the journal next. */
    COMPLETE,
}
