package app.mms3

/** The result of an MMS codec operation. */
sealed interface MmsResult
