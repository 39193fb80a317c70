package app.draft

/**
 * Carries an expected revision, a Local failure and a retry-not-before time in milliseconds.
 */
data class RecordPreSubmitFailure(
    override val expectedRevision: Long,
    val failure: Local,
    val retryNotBeforeMillis: Long,
) : ExpectedRevisionSource
