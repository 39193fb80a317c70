/*
 * Row outcome that wraps a row which passed validation as a match.
 */
package app.search

data class SuccessResult(
    val match: SmsSearchMatch,
) : RowOutcome {
    override fun toString(): String = "Success(match=$match)"
}
