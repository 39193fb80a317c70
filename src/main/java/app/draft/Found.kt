package app.draft

/** A lookup that found [operation]. */
internal data class Found(val operation: Operation) : LookupOutcome
