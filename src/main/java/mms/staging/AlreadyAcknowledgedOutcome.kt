package mms.staging

/** The outcome had already been acknowledged. */
data class AlreadyAcknowledged(val outcome: MmsTransportCallbackOutcome) : OutgoingTerminalCallbackOutcome
