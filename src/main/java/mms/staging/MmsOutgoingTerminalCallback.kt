package mms.staging

/**
 * Correlation may be null; createdAtMillis is separate from the outcome's receivedAtMillis.
 */
data class MmsOutgoingTerminalCallback(
    val identity: MmsTransportCallbackIdentity,
    val outcome: MmsTransportCallbackOutcome,
    val correlation: OutgoingCallbackCorrelation?,
    val createdAtMillis: Long,
    val acknowledged: Boolean,
)
