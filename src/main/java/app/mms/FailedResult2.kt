/*
 * An IncomingMmsResult that carries a FailureReason; toString prints it as Failed, without the
 * suffix.
 */
package app.mms

internal data class FailedResult2(val reason: FailureReason) : IncomingMmsResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
