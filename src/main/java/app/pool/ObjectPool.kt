/*
 * Keeps reusable instances in a fixed-size array used as a LIFO stack: put and release push at
 * index size, and acquire pops the top slot and clears it. The Int constructor sets the capacity,
 * and the no-arg constructor uses 256 slots. The array never grows, so pushes beyond capacity are
 * dropped.
 */
package app.pool

open class ObjectPool<T : Any> private constructor(
    private val bounded: Boolean,
    maxPoolSize: Int,
) {
    /**
     * Number of occupied slots; slots 0 until size hold instances and the rest are null.
     */
    private var size = 0

    private var pool: Array<Any?> = arrayOfNulls(maxPoolSize)

    constructor() : this(false, DEFAULT_CAPACITY)

    /**
     * Rejects zero or negative sizes before the array is allocated, e.g. ObjectPool(0) throws
     * IllegalArgumentException.
     */
    constructor(maxPoolSize: Int) : this(
        true,
        if(maxPoolSize > 0) {
            maxPoolSize
        } else {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
    )

    @Suppress("UNCHECKED_CAST")
    fun acquire(): T? {
        // Both branches pop the top slot and null it so the pool keeps no reference to a
        // handed-out instance; an empty pool returns null.
        return if(bounded) {
            if (size > 0) {
                size--
                (pool[size] as T).also { pool[size] = null }
            } else {
                null
            }
        } else {
            if (size <= 0) return null
            val position = size - 1
            (pool[position] as T?).also {
                pool[position] = null
                size--
            }
        }
    }

    /**
     * Unlike release, put does not check for duplicates and silently drops the instance when every
     * slot is full.
     */
    fun put(instance: T) {
        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }

    /**
     * Release `instance` back into the pool.
     *
     * @param instance the instance to release.
     * @return `true` if this instance has been added to this pool.
     */
    fun release(instance: Any): Boolean {
        var found = false
        // Identity scan of the occupied slots, O(size) per release; equal but distinct objects are
        // not treated as duplicates.
        for (i in 0 until size) {
            if (pool[i] === instance) {
                found = true
                break
            }
        }
        if (found) {
            throw IllegalStateException("Already in the pool!")
        }
        // Example: a pool of capacity 2 already holding 2 instances returns false here, and the
        // instance is not stored.
        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }
        return false
    }

    companion object {
        private const val DEFAULT_CAPACITY = 256

    }

}
