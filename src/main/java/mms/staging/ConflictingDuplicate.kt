/*
 * Rejection reason pairing the authoritative outcome with a conflicting received one.
 */
package mms.staging

data class ConflictingDuplicate(
    val authoritative: MmsTransportCallbackOutcome,
    val received: MmsTransportCallbackOutcome,
) : OutgoingTerminalCallbackRejectionReason
