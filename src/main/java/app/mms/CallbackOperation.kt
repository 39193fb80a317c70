package app.mms

/** A protocol response callback's preparation: prepared, or failed for good. */
sealed interface CallbackOperation
