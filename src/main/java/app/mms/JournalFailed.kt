package app.mms

/** The journal reported a failure ([reason]). */
internal data class JournalFailed(val reason: FailureReason) : RecoveryStatus {
    /**
     * Prints as Failed, so it reads like Failed3 in the logs.
     */
    override fun toString(): String = "Failed(reason=$reason)"
}
