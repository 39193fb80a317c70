/*
 * Empty end of every context chain: folding returns the initial value, lookups find nothing and
 * removing a key changes nothing.
 */
package app.coroutine2

import app.functions.SuspendFunction
import java.io.Serializable

/**
 * The empty, singleton case of [CoroutineContext].
 */
internal object EmptyContext : Serializable, CoroutineContext {
    override fun fold(initial: Any?, operation: SuspendFunction) = initial
    override fun get(key: ContextKey): ContextElement? = null
    override fun hashCode(): Int = 0
    override fun minusKey(key: ContextKey): CoroutineContext = this
    /**
     * Adding to the empty context yields the added context itself, with no fold.
     */
    override fun plus(context: CoroutineContext): CoroutineContext = context
    override fun toString(): String = "EmptyCoroutineContext"
}
