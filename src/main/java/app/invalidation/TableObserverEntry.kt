package app.invalidation

import androidx.room.InvalidationTracker.Observer as w_2

class TableObserverEntry(
    val observer: w_2,
    val tableIds: IntArray,
    val tableNames: Array<String>
) {
    val tables: Set<String> =
        if (tableNames.isNotEmpty()) setOf(tableNames[0]) else emptySet()

    init {
        // tableIds and tableNames are parallel arrays and must match in length.
        check(tableIds.size == tableNames.size)
    }
}
