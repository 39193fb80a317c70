package app.mms

/** What submitting an incoming MMS request to the platform gave: Submitted or FailedRetryable. */
sealed interface SubmitOutcome
