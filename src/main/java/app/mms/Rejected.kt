/*
 * Start outcome carrying the Failure that rejected the start; two outcomes are equal when their
 * failures are equal.
 */
package app.mms

internal class Rejected(val reason: Failure) : StartOutcome {
    override fun toString(): String = "Rejected(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Rejected) return false
        if (reason != other.reason) return false
        return true
    }
}
