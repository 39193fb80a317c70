/*
 * Function object that turns a journal failure into a FailureReport built from that failure.
 */
package app.draft

internal object CompletionFailureAdapter : (OutgoingMmsJournalFailure) -> FailureReport {
    override fun invoke(failure: OutgoingMmsJournalFailure): FailureReport = FailureReport(failure)
}
