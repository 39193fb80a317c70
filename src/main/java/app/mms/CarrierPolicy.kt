package app.mms

import app.draft.CarrierPolicyError as CarrierPolicy2

/**
 * Equality and hash delegate entirely to the wrapped carrier policy reason, with nothing added.
 */
class CarrierPolicy(val reason: CarrierPolicy2) : FailureDetail {
    override fun toString(): String = "CarrierPolicy(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarrierPolicy) return false
        if (reason != other.reason) return false
        return true
    }
}
