package app.messaging3

/** A thread that could not be marked read on both sides: [Incomplete], each side's failure or null. */
internal sealed interface ExitFailure
