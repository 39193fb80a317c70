/*
 * A single FlowCollector whose emit does one of five jobs, chosen by kind, with target and data
 * holding that job's downstream and argument. Kind 0 filters sets of table names, kind 1 hands
 * events to a dispatcher, and kind 2 records a downstream failure in a shared Ref. Kind 3 passes
 * values while a predicate holds and aborts otherwise, and any other kind runs an action before
 * forwarding.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.invalidation

import app.connection.ConnectionDispatcher
import app.connection.ConnectionEvent
import app.flow.TakeWhilePredicate
import app.listener.ConnectionListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

class FlowOperator : FlowCollector<Any?> {
    val kind: Int
    val target: Any?
    val data: Any?

    constructor(kind: Int, target: Any?, data: Any?) {
        this.kind = kind
        this.target = target
        this.data = data
    }

    /**
     * Kind 4 falls into the else branch of emit, where action runs on each value before downstream
     * receives it.
     */
    constructor(downstream: FlowCollector<*>, action: Function2<*, *, *>) {
        kind = 4
        target = downstream
        data = action
    }

    constructor(predicate: TakeWhilePredicate, downstream: FlowCollector<*>) {
        kind = 3
        data = predicate
        target = downstream
    }

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val invalidated = value as Set<String>
                // Keep the watched table names that appear among the invalidated ones
                val matched = buildSet {
                    // Because the result is a set, a watched name is added only once even when
                    // several invalidated names pass the check against it.
                    for (tableName in data as Array<String>) {
                        for (name in invalidated) {
                            if (n5.s_2.Z(tableName, name)) {
                                add(tableName)
                            }
                        }
                    }
                }
                // An empty match emits nothing, so downstream only hears about invalidations that
                // involve a watched table.
                if (matched.isNotEmpty()) {
                    (target as FlowCollector<Any?>).emit(matched)
                }
            }
            1 -> {
                (target as ConnectionDispatcher).dispatch(data as ConnectionListener, value as ConnectionEvent)
            }
            2 -> {
                try {
                    (target as FlowCollector<Any?>).emit(value)
                } catch (e: Throwable) {
                    // Remember the downstream failure before passing it on
                    (data as Ref.ObjectRef<Throwable?>).element = e
                    // The failure still propagates. The Ref just keeps a reference to it for any
                    // code holding the same Ref.
                    throw e
                }
            }
            3 -> {
                if ((data as suspend (Any?) -> Boolean).invoke(value)) {
                    (target as FlowCollector<Any?>).emit(value)
                } else {
                    // The exception carries this collector as its owner, which identifies which
                    // operator stopped the flow.
                    throw AbortFlowException(this)
                }
            }
            else -> {
                val downstream = target as FlowCollector<Any?>
                (data as suspend (Any?) -> Any?).invoke(value)
                downstream.emit(value)
            }
        }
    }
}
