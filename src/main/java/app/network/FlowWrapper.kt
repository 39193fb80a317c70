package app.network

import app.collectors.ForwardingCollector
import app.flows.InvalidationFlow
import app.invalidation.FlowOperator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.flow

/**
 * A [Flow] whose collection depends on [kind]: 0 combines an array of flows into their first
 * non-default value, 1 and 2 collect an upstream flow through a [ForwardingCollector], and
 * any other kind runs a collector block.
 */
class FlowWrapper : Flow<Any> {
    private val kind: Int
    private val source: Any

    constructor(flow: Any, kind: Int) {
        this.kind = kind
        this.source = flow
    }
    constructor(collect: suspend FlowCollector<Any>.() -> Unit) : this(collect, 3)

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any>) {
        when (this.kind) {
            // @formatter:off
            0 -> combineTransform<SubscriptionsError, SubscriptionsError>(*(source as Array<Flow<SubscriptionsError>>)) {
                // Runs once every source flow has emitted at least once, then again on each later
                // emission from any of them.
                firstNonDefault(*it)
            }.collect(collector)
            // Kinds 1 and 2 throw ClassCastException when source has another type, like the
            // unchecked casts in kinds 0 and 3.
            1 -> if (source is InvalidationFlow) source.collect(ForwardingCollector(collector, 0)) else throw ClassCastException()
            2 -> if (source is FlowOperator) source.collect(ForwardingCollector(collector, 1)) else throw ClassCastException()
            else -> flow(source as suspend FlowCollector<Any>.() -> Unit).collect(collector)
            // @formatter:on
        }
    }
}
