/*
 * Exposes one slot of an ArrayMap as a mutable entry that reads and writes the map's keysArray and
 * valuesArray at a fixed index. Each key, value or setValue call first compares the map's modCount
 * with the count captured at construction, so the entry stops working once the map changes.
 */
package app.collections

import java.util.ConcurrentModificationException

class MapEntry<K, V>(
    val map: ArrayMap<K, V>,
    val index: Int
) : MutableMap.MutableEntry<K, V> {

    /**
     * Captured once, so any later change to the map's modCount makes every access throw.
     */
    val expectedModCount: Int = map.modCount

    fun checkForComodification() {
        if (map.modCount != expectedModCount) {
            throw ConcurrentModificationException(
                "The backing map has been modified after this entry was obtained."
            )
        }
    }

    override val key: K
        get() {
            checkForComodification()
            return map.keysArray[index]
        }

    override val value: V
        get() {
            checkForComodification()
            // The non-null assertion throws if the map has no values array yet.
            val values = map.valuesArray!!
            return values[index]
        }

    override fun setValue(newValue: V): V {
        checkForComodification()
        map.checkIsMutable()
        var values = map.valuesArray
        // A missing values array is created here, sized to keysArray, so every slot but the one
        // written holds null.
        if (values == null) {
            val size = map.keysArray.size
            require(size >= 0) { "capacity must be non-negative." }
            @Suppress("UNCHECKED_CAST")
            values = arrayOfNulls<Any?>(size) as Array<V>
            map.valuesArray = values
        }

        val oldValue = values[index]
        values[index] = newValue

        return oldValue
    }

    override fun equals(other: Any?): Boolean {
        return other is Map.Entry<*, *> &&
                other.key == key &&
                other.value == value
    }

    /**
     * Follows the Map.Entry hash rule, with a null key or value counting as 0.
     */
    override fun hashCode(): Int =
        (key?.hashCode() ?: 0) xor (value?.hashCode() ?: 0)

    override fun toString(): String =
        "$key=$value"
}
