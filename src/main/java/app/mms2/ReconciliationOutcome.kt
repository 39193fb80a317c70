package app.mms2

/** What validating a draft's thread recipients gave: [Success] with the prepared target, or [WriteFailure]. */
sealed interface ReconciliationOutcome
