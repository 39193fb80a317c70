/*
 * Failure detail wrapping a JournalSink value as its reason; two details are equal, and hash
 * alike, when those values are equal.
 */
package app.mms

class JournalMutationRejected(val reason: JournalSink) : FailureDetail {
    override fun toString(): String = "JournalMutationRejected(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JournalMutationRejected) return false
        if (reason != other.reason) return false
        return true
    }
}
