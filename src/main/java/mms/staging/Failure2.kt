/*
 * Store event wrapping a FailureCause, printed with the same Failed(reason=...) form that
 * FailedOutcome uses.
 */
package mms.staging

internal data class Failure(val reason: FailureCause) : StoreEvent {
    override fun toString(): String = "Failed(reason=$reason)"
}
