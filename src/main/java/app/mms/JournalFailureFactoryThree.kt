package app.mms

internal object JournalFailureFactoryThree : (IncomingMmsJournalFailure) -> RejectionReason {
    /**
     * Builds the same RejectionReason as JournalFailureFactoryOne does.
     */
    override fun invoke(p0: IncomingMmsJournalFailure): RejectionReason = RejectionReason(p0)
}
