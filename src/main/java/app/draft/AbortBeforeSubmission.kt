/*
 * Pairs an expected revision with a Local failure, as an ExpectedRevisionSource.
 */
package app.draft

data class AbortBeforeSubmission(
    override val expectedRevision: Long,
    val failure: Local,
) : ExpectedRevisionSource
