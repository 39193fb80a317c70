package app.messaging3

/**
 * Carries the lease target for an outgoing group MMS.
 */
data class OutgoingContext(val target: GroupMmsLeaseTarget)
