package app.mms

/** The journal rejected the change ([reason]). */
data class RejectedWithFailure(val reason: JournalSink) : RecoveryStatus {
    /**
     * Prints as Rejected, the same text that Rejected3 prints.
     */
    override fun toString(): String = "Rejected(reason=$reason)"
}
