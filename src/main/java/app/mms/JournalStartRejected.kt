/*
 * Failure detail holding the Failure given as the reason; equality, hash and text all defer to
 * that reason.
 */
package app.mms

internal class JournalStartRejected(val reason: Failure) : FailureDetail {
    override fun toString(): String = "JournalStartRejected(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JournalStartRejected) return false
        if (reason != other.reason) return false
        return true
    }
}
