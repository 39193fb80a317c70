/*
 * Preparation reason wrapping a staging failure cause; equality, hash and text all defer to that
 * cause.
 */
package app.mms

import mms.staging.FailureCause

class Staging(val reason: FailureCause) : PreparationReason {
    override fun toString(): String = "Staging(" +
        "reason=${reason})"

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Staging) return false
        if (reason != other.reason) return false
        return true
    }
}
