/*
 * Submit outcome that carries a RecoveryFailure describing why submission did not succeed.
 */
package app.mms

data class FailedRetryable(
    val reason: RecoveryFailure,
) : SubmitOutcome
