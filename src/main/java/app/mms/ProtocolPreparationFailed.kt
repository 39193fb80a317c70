/*
 * Revision-bound outcome with a retry time. Its failure defaults to a local message failure in the
 * preparation phase.
 */
package app.mms

internal data class ProtocolPreparationFailed(
    override val expectedRevision: Long,
    val retryNotBeforeMillis: Long,
    val failure: OperationStage = LocalMessageFailure(Phase.PREPARATION),
) : RevisionBoundOutcome
