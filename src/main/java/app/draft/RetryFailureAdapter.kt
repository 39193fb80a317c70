/*
 * Function object that turns a journal failure into a FailedWithReason that holds that failure.
 */
package app.draft

internal object RetryFailureAdapter : (OutgoingMmsJournalFailure) -> FailedWithReason {
    override fun invoke(failure: OutgoingMmsJournalFailure): FailedWithReason = FailedWithReason(failure)
}
