package app.messaging3

import app.composer.image.ComposerImageToken
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.withContext

/**
 * Runs ComposerImageAdoptExit inside q5.y0_2.b, then resets the activity's load state.
 */
internal class ComposerImageAdoptStarter(
    private val activity: ConversationActivity,
    private val job: q5.C0_2?,
    private val token: ComposerImageToken,
    private val target: ConversationRef,
    private val threadKey: String,
) {
    suspend fun run() {
        withContext(q5.y0_2.b) {
            ComposerImageAdoptExit(
                job = job,
                token = token,
                activity = activity,
                target = target,
                threadKey = threadKey,
            ).run()
        }
        // Reached after the exit body returns from any path. An exception skips both lines.
        activity.loadJob = null
        activity.updateControls()
    }
}
