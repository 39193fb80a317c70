package app.mms2

/** A result that may be a recipient conflict: [Conflict] with the mismatch. */
sealed interface ConflictResult
