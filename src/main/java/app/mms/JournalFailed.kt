package app.mms

/** The journal reported a failure ([reason]). */
data class JournalFailed(val reason: IncomingMmsJournalFailure) : RecoveryStatus {
    /**
     * Prints as Failed, so it reads like Failed3 in the logs.
     */
    override fun toString(): String = "Failed(reason=$reason)"
}
