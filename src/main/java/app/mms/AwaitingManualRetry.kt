/*
 * Operation state for an operation waiting on a manual retry, with a count of attempts left.
 */
package app.mms

internal data class AwaitingManualRetry(val operation: IncomingMmsOperation, val attemptsRemaining: Int) : OperationState
