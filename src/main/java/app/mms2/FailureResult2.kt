/*
 * Wraps a FailureResult as a SyncResult, printed as Failure(reason=...).
 */
package app.mms2

internal data class FailureResult2(val reason: FailureResult) : SyncResult {
    override fun toString(): String = "Failure(reason=$reason)"
}
