/*
 * Failure detail naming the field whose value did not match; two details are equal when their
 * field strings are equal, and they hash by that string.
 */
package app.mms

internal class CandidateMismatch(val field: String) : FailureDetail {
    override fun toString(): String = "CandidateMismatch(field=${field})"

    override fun hashCode(): Int {
        return field.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CandidateMismatch) return false
        if (field != other.field) return false
        return true
    }
}
