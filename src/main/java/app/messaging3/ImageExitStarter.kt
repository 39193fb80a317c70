package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.withContext

/**
 * Runs ComposerImageLeaseExit inside q5.y0_2.b, then resets the activity's load state.
 */
internal class ImageExitStarter(
    private val activity: ConversationActivity,
    private val leaseTicket: LeaseTicket,
    private val target: ConversationRef,
    private val threadKey: String,
    private val job1: q5.C0_2?,
    private val job2: q5.C0_2?,
    private val job3: q5.C0_2?,
) {
    suspend fun run() {
        withContext(q5.y0_2.b) {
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
        // Runs after the exit body returns, from any of its return paths. An exception skips both
        // lines.
        activity.loadJob = null
        activity.updateControls()
    }
}
