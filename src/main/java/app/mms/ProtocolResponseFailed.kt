package app.mms

/**
 * Outcome bound to expectedRevision; retryNotBeforeMillis is the earliest time a retry may start.
 */
data class ProtocolResponseFailed(override val expectedRevision: Long, val retryNotBeforeMillis: Long, val failure: OperationStage) : RevisionBoundOutcome
