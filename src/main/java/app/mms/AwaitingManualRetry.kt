package app.mms

data class AwaitingManualRetry(val operation: IncomingMmsOperation, val attemptsRemaining: Int) : OperationState
