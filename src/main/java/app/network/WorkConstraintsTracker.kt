/*
 * Starts constraint tracking for a work spec as a coroutine on the given dispatcher.
 */
package app.network

import androidx.work.Logger
import app.model.WorkSpec
import app.trackers.ConstraintsTracker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val TAG = Logger.tagWithPrefix("WorkConstraintsTracker")

/**
 * Each call builds a fresh scope and keeps no reference to it, so cancelling the returned Job is
 * how to stop the tracking.
 */
internal fun ConstraintsTracker.trackConstraints(
    spec: WorkSpec,
    dispatcher: CoroutineDispatcher,
    listener: ConversationListHolder
): Job = CoroutineScope(dispatcher).launch {
    ConstraintsTrackerJob(
        this@trackConstraints,
        spec,
        listener
    ).run()
}
