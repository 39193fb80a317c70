/*
 * Wraps a reconciliation failure as the failing provider result.
 */
package app.mms2

internal data class SendFailure(val reason: ReconciliationFailure) : ProviderResult {
    override fun toString(): String = "Failure(reason=$reason)"
}
