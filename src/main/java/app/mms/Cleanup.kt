/*
 * Failure detail grouping several cleanup failures; equality compares the lists element by element
 * in order, so the same failures in another order are not equal.
 */
package app.mms

internal class Cleanup(val failures: List<FailureDetail>) : FailureDetail {
    override fun toString(): String = "Cleanup(" +
        "failures=${failures})"

    override fun hashCode(): Int {
        return failures.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Cleanup) return false
        if (failures != other.failures) return false
        return true
    }
}
