package app.mms

internal object JournalFailureFactorySeven : (IncomingMmsJournalFailure) -> FailedWithReason {
    /**
     * A function object that wraps a journal failure in FailedWithReason.
     */
    override fun invoke(p0: IncomingMmsJournalFailure): FailedWithReason = FailedWithReason(p0)
}
