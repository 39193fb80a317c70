/*
 * Stored outgoing terminal callback with its outcome, optional correlation, creation time and
 * acknowledgement flag.
 */
package mms.staging

internal data class MmsOutgoingTerminalCallback(
    val identity: MmsTransportCallbackIdentity,
    val outcome: MmsTransportCallbackOutcome,
    val correlation: MmsOutgoingCallbackCorrelation?,
    val createdAtMillis: Long,
    val acknowledged: Boolean,
)
