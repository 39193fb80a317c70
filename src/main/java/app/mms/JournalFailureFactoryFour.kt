package app.mms

internal object JournalFailureFactoryFour : (IncomingMmsJournalFailure) -> JournalFailed {
    /**
     * A function object that wraps a journal failure as JournalFailed.
     */
    override fun invoke(p0: IncomingMmsJournalFailure): JournalFailed = JournalFailed(p0)
}
