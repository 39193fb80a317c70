/*
 * Expected-revision source that also carries an attempt token; its string form prints the token
 * through OperationToken.describe rather than as the raw string.
 */
package app.draft

import mms.staging.OperationToken

internal data class StageInfo(
    override val expectedRevision: Long,
    val attemptToken: String
) : ExpectedRevisionSource {
    override fun toString(): String =
        "Stage(expectedRevision=$expectedRevision, attemptToken=${OperationToken.describe(attemptToken)})"
}
