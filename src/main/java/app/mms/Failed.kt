/*
 * Lease ticket for a failed attempt that carries only its reason; two tickets are equal when their
 * reasons are equal.
 */
package app.mms

internal class Failed(val reason: FailureReason) : LeaseTicket {
    override fun toString(): String = "Failed(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Failed) return false
        if (reason != other.reason) return false
        return true
    }
}
