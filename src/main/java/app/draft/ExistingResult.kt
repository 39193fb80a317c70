/*
 * A DraftOutcome carrying an existing DispatchRecord, printed as Existing(operation=...).
 */
package app.draft

internal data class ExistingResult(val operation: DispatchRecord) : DraftOutcome {
    override fun toString(): String = "Existing(operation=$operation)"
}
