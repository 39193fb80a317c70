package mms.staging

/** A terminal callback as looked up: its outcome, an owner mismatch or a failure. */
sealed interface TerminalOutcome
