package app.messaging3

/** The gate's answer to a release request for the ticket's lease. */
interface ReleaseDecision
