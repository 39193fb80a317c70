package app.mms

internal object JournalFailureFactorySix : (IncomingMmsJournalFailure) -> Failed5 {
    /**
     * A function object that wraps each journal failure in Failed5.
     */
    override fun invoke(p0: IncomingMmsJournalFailure): Failed5 = Failed5(p0)
}
