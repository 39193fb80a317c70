package app.mms

internal object JournalFailureFactoryTwo : (IncomingMmsJournalFailure) -> Failed {
    /**
     * A function object that wraps each journal failure in Failed.
     */
    override fun invoke(p0: IncomingMmsJournalFailure): Failed = Failed(p0)
}
