/*
 * Wraps a carrier policy error as a failure detail so it can sit beside other details; equality
 * and hash defer entirely to the wrapped error.
 */
package app.mms

import app.draft.CarrierPolicyError

class CarrierPolicy(val reason: CarrierPolicyError) : FailureDetail {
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
