/*
 * Row outcome that wraps the provider row which failed validation.
 */
package app.search

data class InvalidResult(
    val failure: InvalidProviderRow,
) : RowOutcome {
    override fun toString(): String = "Invalid(failure=$failure)"
}
