/*
 * Validation outcome carrying the collected draft failures; its string form prints Rejected with
 * the list.
 */
package app.draft

internal data class RejectedList(val failures: List<DraftValidationFailure>) : ValidationOutcome {
    override fun toString(): String = "Rejected(failures=$failures)"
}
