/*
 * Pairs a Room invalidation observer with parallel arrays of table ids and names, exposing the
 * first name as a set.
 */
package app.invalidation

import androidx.room.InvalidationTracker.Observer

class TableObserverEntry(
    val observer: Observer,
    val tableIds: IntArray,
    val tableNames: Array<String>
) {
    val tables: Set<String> =
        if (tableNames.isNotEmpty()) setOf(tableNames[0]) else emptySet()

    init {
        // Ids and names must match one to one, otherwise construction throws
        // IllegalStateException.
        check(tableIds.size == tableNames.size)
    }
}
