/*
 * Callback operation outcome holding a preparation reason; equality, hash and text all rest on
 * that one reason.
 */
package app.mms

class FailedPermanent(val reason: PreparationReason) : CallbackOperation {
    override fun toString(): String = "FailedPermanent(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FailedPermanent) return false
        if (reason != other.reason) return false
        return true
    }
}
