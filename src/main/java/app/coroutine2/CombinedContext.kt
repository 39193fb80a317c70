package app.coroutine2

import app.functions.SuspendFunction
import java.io.Serializable

/**
 * A context made of an [element] added on top of a [left] context.
 */
internal class CombinedContext(val element: ContextElement, val left: CoroutineContext) : Serializable,
    CoroutineContext {

    /**
     * Equality ignores order: same size, and every element of this chain is found by key in other
     * with an equal value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is CombinedContext) return false

        // Chains of different length can't be equal
        if (other.size() != size()) return false

        var cur: CombinedContext? = this
        while (true) {
            // Every element of this chain must be present in `other`
            if (other[cur!!.element.key] != cur.element) return false

            when (val next = cur.left) {
                is CombinedContext -> cur = next
                else -> return other[(next as ContextElement).key] == next
            }
        }
    }

    /**
     * Left is folded first, so the operation sees the innermost element first and this element
     * last.
     */
    override fun fold(initial: Any?, operation: SuspendFunction): Any? {
        return operation.invoke(left.fold(initial, operation), element)
    }

    override fun get(key: ContextKey): ContextElement? {
        var cur = this
        while (true) {
            val tail = cur.element[key]
            if (tail != null) return tail
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * A sum of all element hashes, so it ignores order just as equals does.
     */
    override fun hashCode() = left.hashCode() + element.hashCode()

    /**
     * Keys are unique, so a match here returns left without searching it.
     */
    override fun minusKey(key: ContextKey): CoroutineContext {
        // Removes this element, returns the left part if this element matches `key`
        val elementTail = element[key]
        if (elementTail != null) return left
        val trimmedTail = left.minusKey(key)
        return when {
            // Nothing was removed from the left part, so `this` is returned unchanged
            trimmedTail === left -> this
            // The left part became empty, so only the element remains
            trimmedTail === EmptyContext -> element
            else -> CombinedContext(element, trimmedTail)
        }
    }

    /**
     * Adding EmptyContext returns this; otherwise each element of context is added in fold order.
     */
    override fun plus(context: CoroutineContext): CoroutineContext = if (context === EmptyContext) this else
        context.fold(this, ContextFoldOperation(ContextFoldOperation.KEEPALIVE_FOLD)) as CoroutineContext

    override fun toString(): String =
        "[" + fold("", ContextFoldOperation(ContextFoldOperation.NAMESPACE_FOLD)) as String + "]"

    /**
     * Number of elements in this chain.
     */
    private fun size(): Int {
        var current: CombinedContext = this
        // Starts at 2 because this node holds its element plus a non-combined left. Combined(C,
        // Combined(B, A)) loops once and returns 3.
        var size = 2
        while (true) {
            current = current.left as? CombinedContext ?: return size
            size++
        }
    }
}
