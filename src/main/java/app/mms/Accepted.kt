package app.mms

/** The request was accepted as [operation]; [alreadyKnown] is true when it was already known. */
internal data class Accepted(
    val operation: IncomingMmsOperation,
    val alreadyKnown: Boolean,
) : AcceptResult
