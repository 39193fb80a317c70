/*
 * Wraps a prepared MMS text draft as the successful reconcile result.
 */
package app.mms2

internal data class DraftSuccess(val value: PreparedMmsTextDraft) : ReconcileResult {
    override fun toString(): String = "Success(value=$value)"
}
