package app.mms

/** Why preparing a protocol response failed. */
sealed interface PreparationReason
