/*
 * Lookup result carrying the operation that was found; two results are equal when their operations
 * are equal.
 */
package app.mms

internal class Found(val operation: MmsOperation) : LookupResult {
    override fun toString(): String = "Found(" +
        "operation=${operation})"

    override fun hashCode(): Int {
        return operation.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Found) return false
        if (operation != other.operation) return false
        return true
    }
}
