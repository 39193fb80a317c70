/*
 * Failure cause naming a corrupt record; toString formats the token through
 * OperationToken.describe.
 */
package mms.staging

internal data class CorruptRecord(
    val token: String,
) : FailureCause {
    override fun toString(): String = "CorruptRecord(token=${OperationToken.describe(token)})"
}
