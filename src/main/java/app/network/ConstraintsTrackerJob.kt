/*
 * Keeps the tracker's controllers that match the work spec, tracks the spec's constraints through
 * each one, merges those flows into one state and passes each change to a collector built with the
 * listener and spec.
 */
package app.network

import app.flows.ListenerCollector
import app.model.WorkSpec
import app.trackers.ConstraintsTracker
import kotlinx.coroutines.flow.distinctUntilChanged

internal class ConstraintsTrackerJob(private val constraints: ConstraintsTracker, private val spec: WorkSpec, private val listener: ConversationListHolder) {
    suspend fun run() {
        val controllers = constraints.controllers.filter {
            it.matches(spec)
        }
        // Kind 0 combines the flows and emits the first state that isn't ConstraintsMet, then
        // distinctUntilChanged drops repeated states.
        FlowWrapper(
            controllers.map {
                it.track(
                    spec.constraints
                )
            }.toTypedArray(),
            0
        ).distinctUntilChanged().collect(
            ListenerCollector(
                1,
                listener,
                spec
            )
        )
    }
}
