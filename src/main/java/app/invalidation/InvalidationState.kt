/*
 * Holds a state flow that starts either as a fixed marker value or as an int array of per-table
 * versions, and updates it through compare-and-set retry loops.
 */
package app.invalidation

import f0.Y_2
import f0.c_2
import f0.l0_2
import f0.u0
import f0.v0_2
import kotlinx.coroutines.flow.MutableStateFlow

class InvalidationState {
    val state: MutableStateFlow<Any?>

    constructor() {
        state = MutableStateFlow<Any?>(v0_2)
    }

    constructor(size: Int) {
        state = MutableStateFlow<Any?>(IntArray(size))
    }

    suspend fun collect(collector: StateCollector) =
        state.collect(collector)

    fun getState(): u0? =
        state.value as u0?

    fun bumpTableVersions(tableIds: Set<Int>) {
        // An empty set changes nothing, so the array is not copied.
        if (tableIds.isEmpty()) return

        // Copies the array and increments only the listed indices; if another thread swapped the
        // value meanwhile, compareAndSet fails and the copy is rebuilt. Example: [3,5,7] with {1}
        // becomes [3,6,7]. Needs the int-array constructor; indices beyond the array are ignored.
        while (true) {
            val prev = state.value as IntArray
            val next = IntArray(prev.size) { i ->
                if (i in tableIds) prev[i] + 1 else prev[i]
            }
            if (state.compareAndSet(prev, next)) break
        }
    }

    fun advanceState(newState: u0) {
        // The first two current kinds are replaced by newState, c_2 is replaced only when
        // newState.a is larger, and Y_2 is kept; any change by another thread makes the loop
        // retry.
        while (true) {
            val prev = state.value
            val next = when (val current = prev as u0?) {
                is l0_2, v0_2 -> newState

                is c_2 -> if (newState.a > current.a) newState
                else current

                is Y_2 -> current

                else -> throw NoWhenBranchMatchedException()
            }
            if (state.compareAndSet(prev, next)) break
        }
    }
}
