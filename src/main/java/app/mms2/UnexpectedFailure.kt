/*
 * Draft error carrying the failed operation's name and its caught exception.
 */
package app.mms2

internal data class UnexpectedFailure(
    val operation: String,
    val cause: Exception
) : DraftError {
    override fun toString(): String = "Unexpected(operation=$operation, cause=$cause)"
}
