package app.mms

/** Whether a new incoming MMS operation was started: Started or Rejected. */
sealed interface StartOutcome
