/*
 * Failure result for a provider operation that reported a row count other than one, keeping the
 * operation name and the actual count.
 */
package app.mms2

internal data class UnexpectedProviderResult(
    val operation: String,
    val actualRows: Int
) : FailureResult {
    // The expected row count is always one.
    override fun hashCode(): Int = ((operation.hashCode() * 31 + 1) * 31) + actualRows.hashCode()

    override fun toString(): String =
        "UnexpectedProviderResult(operation=$operation, expectedRows=1, actualRows=$actualRows)"
}
