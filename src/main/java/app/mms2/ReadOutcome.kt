package app.mms2

/** What a provider read gave: [ReadFailure] with why. */
sealed interface ReadOutcome
