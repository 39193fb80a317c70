package app.draft

/**
 * The [operation] should be tried again after [retryAtMillis].
 */
internal data class WaitingForRetry(val operation: Operation, val retryAtMillis: Long) : StageStepOutcome
