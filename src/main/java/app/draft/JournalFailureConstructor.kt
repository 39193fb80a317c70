package app.draft

/**
 * Function object that wraps an outgoing MMS journal failure in JournalFailed, shared through
 * instance.
 */
internal class JournalFailureConstructor : (OutgoingMmsJournalFailure) -> JournalFailed {

    override fun invoke(reason: OutgoingMmsJournalFailure): JournalFailed = JournalFailed(reason)

    companion object {

        val instance = JournalFailureConstructor()
    }
}
