/*
 * Start outcome carrying the operation that was started; two outcomes are equal when their
 * operations are equal.
 */
package app.mms

internal class Started(val operation: MmsOperation) : StartOutcome {
    override fun toString(): String = "Started(" +
        "operation=${operation})"

    override fun hashCode(): Int {
        return operation.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Started) return false
        if (operation != other.operation) return false
        return true
    }
}
