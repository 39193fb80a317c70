/*
 * Failure result carrying the failed operation's name and its caught exception.
 */
package app.mms2

internal data class UnexpectedOperationFailure(
    val operation: String,
    val cause: Exception
) : FailureResult {
    override fun toString(): String = "Unexpected(operation=$operation, cause=$cause)"
}
