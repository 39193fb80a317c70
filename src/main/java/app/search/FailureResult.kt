/*
 * Search result that carries the reason a search failed.
 */
package app.search

data class FailureResult(
    val reason: FailureReason,
) : SearchResult {
    override fun toString(): String = "Failure(reason=$reason)"
}
