/*
 * A standalone report, implementing no interface, of the StorageAction that failed.
 */
package app.draft

internal data class FailureReport(val reason: StorageAction) {
    override fun toString(): String = "Failed(reason=$reason)"
}
