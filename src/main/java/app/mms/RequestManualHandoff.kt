package app.mms

/**
 * Outcome bound to expectedRevision that asks for a manual download handoff.
 */
data class RequestManualHandoff(override val expectedRevision: Long, val failure: DownloadFailure) : RevisionBoundOutcome
