/*
 * Outcome for a started operation, printed as Started(operation=...).
 */
package app.draft

data class OperationStarted(val operation: Operation) : OperationOutcome {
    override fun toString(): String = "Started(operation=$operation)"
}
