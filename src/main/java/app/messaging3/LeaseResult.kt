package app.messaging3

/** The lease target of a group MMS thread's recipients: ready (bound) or invalid. */
internal sealed interface LeaseResult
