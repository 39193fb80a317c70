package mms.staging

/** A staging step's outcome: a failure or an owner mismatch. */
sealed interface StagingOutcome
