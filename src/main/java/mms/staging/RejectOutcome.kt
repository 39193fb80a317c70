/*
 * Wraps an outgoing terminal-callback rejection reason, printed as Reject(reason=...).
 */
package mms.staging

internal data class RejectOutcome(val reason: OutgoingTerminalCallbackRejectionReason) {
    override fun toString(): String = "Reject(reason=$reason)"
}
