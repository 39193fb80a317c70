/*
 * Handle result wrapping a failed operation value; equality and hash defer to that value, and the
 * text labels it Failed.
 */
package app.mms

internal class FailedResult(val result: FailedOperation2) : HandleResult {
    override fun toString(): String = "Failed(" +
        "result=${result})"

    override fun hashCode(): Int {
        return result.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FailedResult) return false
        if (result != other.result) return false
        return true
    }
}
