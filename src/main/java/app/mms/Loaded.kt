/*
 * Lease ticket carrying a list of operations; equality compares the lists in order, and any two
 * empty lists are equal.
 */
package app.mms

internal class Loaded(val operations: List<MmsOperation>) : LeaseTicket {
    override fun toString(): String = "Loaded(" +
        "operations=${operations})"

    override fun hashCode(): Int {
        return operations.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Loaded) return false
        if (operations != other.operations) return false
        return true
    }
}
