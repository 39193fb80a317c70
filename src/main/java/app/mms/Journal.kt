/*
 * Failure detail that wraps one failure reason; equality, hash and text rest on that reason alone.
 */
package app.mms

internal class Journal(val reason: FailureReason) : FailureDetail {
    override fun toString(): String = "Journal(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Journal) return false
        if (reason != other.reason) return false
        return true
    }
}
