package app.draft

/**
 * Carries an expected revision and an ObservableHolder callback result.
 */
data class RecordCallback(
    override val expectedRevision: Long,
    val result: ObservableHolder,
) : ExpectedRevisionSource
