/*
 * Lookup result that carries only a failure reason; equality and hash go by that reason alone.
 */
package app.mms

internal class FailedAlt(val reason: FailureReason) : LookupResult {
    override fun toString(): String = "Failed(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FailedAlt) return false
        if (reason != other.reason) return false
        return true
    }
}
