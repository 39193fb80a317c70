/*
 * Compares values by their own Comparable ordering, ascending for order 0 and descending for any
 * other order. reversed swaps between the two shared companion instances.
 */
package app.util.comparators

class NaturalOrder(val order: Int) : Comparator<Any> {

    companion object {
        val NATURAL = NaturalOrder(0)
        val REVERSE = NaturalOrder(1)
    }

    override fun compare(first: Any, second: Any) = when (order) {
        0 -> (first as Comparable<Any>).compareTo(second)
        else -> (second as Comparable<Any>).compareTo(first)
    }

    override fun reversed(): Comparator<Any> = when (order) {
        0 -> REVERSE
        else -> NATURAL
    }
}
