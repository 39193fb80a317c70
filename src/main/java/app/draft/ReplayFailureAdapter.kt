/*
 * Function object that turns a journal failure into a FailedWithReasonOutcome, the same mapping
 * the commit adapter uses.
 */
package app.draft

internal object ReplayFailureAdapter : (OutgoingMmsJournalFailure) -> FailedWithReasonOutcome {
    override fun invoke(failure: OutgoingMmsJournalFailure): FailedWithReasonOutcome = FailedWithReasonOutcome(failure)
}
