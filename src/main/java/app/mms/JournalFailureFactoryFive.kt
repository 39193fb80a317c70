package app.mms

internal object JournalFailureFactoryFive : (IncomingMmsJournalFailure) -> Failed4 {
    /**
     * A function object that wraps each journal failure in Failed4.
     */
    override fun invoke(p0: IncomingMmsJournalFailure): Failed4 = Failed4(p0)
}
