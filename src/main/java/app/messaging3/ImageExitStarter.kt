/*
 * Runs the lease exit with the ticket and all three jobs so that cancelling the caller does not
 * interrupt it. The lease exit handles the ticket on its failure paths, so this class only resets
 * the load state afterwards.
 */
package app.messaging3

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Job
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.withContext

/**
 * Runs ComposerImageLeaseExit inside NonCancellable, then resets the activity's load state.
 */
internal class ImageExitStarter(
    private val activity: ConversationActivity,
    private val leaseTicket: LeaseTicket,
    private val target: ConversationRef,
    private val threadKey: String,
    private val job1: Job?,
    private val job2: Job?,
    private val job3: Job?,
) {
    suspend fun run() {
        withContext(NonCancellable) {
            ComposerImageLeaseExit(
                activity = activity,
                leaseTicket = leaseTicket,
                target = target,
                threadKey = threadKey,
                job1 = job1,
                job2 = job2,
                job3 = job3,
            ).run()
        }
        // This runs after the exit has returned, so the controls are refreshed once the lease has
        // been handled.
        activity.loadJob = null
        activity.updateControls()
    }
}
