package mms.staging

data class OwnerMismatchRejection(val expected: TransportOutcomeOwner, val received: TransportOutcomeOwner) :
    OutgoingTerminalCallbackRejectionReason {
    /**
     * Same prefix as OwnerMismatchOutcome; "received" rather than "requested" tells them apart.
     */
    override fun toString(): String =
        "OwnerMismatch(expected=$expected, received=$received)"
}
