/*
 * Operation state that wraps one non-null MmsOperation and nothing else.
 */
package app.mms

internal data class ManualRetryLimitReached(
    val operation: MmsOperation,
) : OperationState
