package app.messaging3

/** A failure signal; FailedEvent carries the load error. */
interface FailureSignal
