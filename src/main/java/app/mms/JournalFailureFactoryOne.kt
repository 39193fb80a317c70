package app.mms

internal object JournalFailureFactoryOne : (IncomingMmsJournalFailure) -> RejectionReason {
    /**
     * A function object, so this constructor can be passed as a mapper.
     */
    override fun invoke(p0: IncomingMmsJournalFailure): RejectionReason = RejectionReason(p0)
}
