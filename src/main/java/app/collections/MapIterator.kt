/*
 * Walks an ArrayMap from index 0, yielding entries, keys or values according to type. Construction
 * records the map, resets lastIndex and captures modCount before calling moveToNext. Each next()
 * call checks for comodification, rejects an index at or past size, advances index, records
 * lastIndex, reads the result and then calls moveToNext again.
 */
package app.collections

import iterators.MapIteratorBase

// [type] selects what next() yields: 0 entries, 1 keys, anything else values.
class MapIterator<K, V>(
    map: ArrayMap<K, V>,
    val type: Int
) : MapIteratorBase(0), MutableIterator<Any?> {

    init {
        this.target = map
        this.lastIndex = -1
        this.expectedModCount = map.modCount
        moveToNext()
    }

    override fun next(): Any? {
        when (type) {
            0 -> {
                checkForComodification()
                val i = index
                @Suppress("UNCHECKED_CAST")
                val map = target as ArrayMap<K, V>
                // Once index reaches size, for example 3 in a map of size 3, next throws
                // NoSuchElementException.
                if (i >= map.size) throw NoSuchElementException()
                index = i + 1
                lastIndex = i
                // The entry keeps only the map and lastIndex, so it reads live slots and throws
                // after any modification.
                val entry = MapEntry(map, lastIndex)
                moveToNext()
                return entry
            }

            1 -> {
                checkForComodification()
                val i = index
                @Suppress("UNCHECKED_CAST")
                val map = target as ArrayMap<K, V>
                if (i >= map.size) throw NoSuchElementException()
                index = i + 1
                lastIndex = i
                val key = map.keysArray[lastIndex]
                moveToNext()
                return key
            }

            else -> {
                checkForComodification()
                val i = index
                @Suppress("UNCHECKED_CAST")
                val map = target as ArrayMap<K, V>
                if (i >= map.size) throw NoSuchElementException()
                index = i + 1
                lastIndex = i
                // The non-null assertion throws if the map has no values array.
                val values = map.valuesArray!!
                val value = values[lastIndex]
                moveToNext()
                return value
            }
        }
    }
}
