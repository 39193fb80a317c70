/*
 * Function object that turns each journal failure into a FailedResult built from that failure.
 */
package app.draft

internal object CallbackFailureAdapter : (OutgoingMmsJournalFailure) -> FailedResult {
    override fun invoke(failure: OutgoingMmsJournalFailure): FailedResult = FailedResult(failure)
}
