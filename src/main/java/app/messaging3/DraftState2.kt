package app.messaging3

/**
 * What checking the thread's SMS draft before a direct send gave: [Ready2] with the exact draft to
 * delete once sent, [FailedState] with the status to show, or [Idle] when the send target is gone.
 */
sealed interface DraftState2

/** The send target is gone: nothing to check or send. */
object Idle : DraftState2
