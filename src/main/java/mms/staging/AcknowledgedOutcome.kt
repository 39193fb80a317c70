package mms.staging

/** The outcome was acknowledged. */
data class Acknowledged(val outcome: MmsTransportCallbackOutcome) : OutgoingTerminalCallbackOutcome
