package app.draft

/**
 * Request carrying an expected revision and a Local failure marker.
 */
data class MarkSubmissionUncertain(
    override val expectedRevision: Long,
    val failure: Local,
) : ExpectedRevisionSource
