/*
 * Pairs a staging kind with a token, and toString shows the token only through
 * OperationToken.describe.
 */
package mms.staging

internal data class MmsStagingRoute(
    val kind: StagingKind,
    val token: String,
) {
    override fun toString(): String =
        "MmsStagingRoute(kind=$kind, token=${OperationToken.describe(token)})"
}
