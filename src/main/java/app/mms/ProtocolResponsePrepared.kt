package app.mms

/**
 * Outcome bound to expectedRevision that carries the prepared response attempt.
 */
data class ProtocolResponsePrepared(override val expectedRevision: Long, val attempt: IncomingMmsAttempt) : RevisionBoundOutcome
