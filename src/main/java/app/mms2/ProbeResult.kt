package app.mms2

/** What probing a send gave: [Unavailable] with why. */
sealed interface ProbeResult
