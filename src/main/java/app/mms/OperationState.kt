package app.mms

/**
 * Where processing left an incoming MMS operation: Progressed, AwaitingCallback, WaitingForRetry,
 * AwaitingManualRetry, ManualRetryLimitReached, PausedForAccess, Complete or FailedOperation2.
 */
sealed interface OperationState
