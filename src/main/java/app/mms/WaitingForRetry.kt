/*
 * Operation state holding an operation together with its retryAtMillis timestamp.
 */
package app.mms

internal data class WaitingForRetry(
    val operation: MmsOperation,
    val retryAtMillis: Long,
) : OperationState
