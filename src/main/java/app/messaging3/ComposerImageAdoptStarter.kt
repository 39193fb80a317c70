/*
 * Wraps the adoption exit so that cancelling the caller does not stop it partway. The load job is
 * cleared and the controls are refreshed only after the exit returns.
 */
package app.messaging3

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Job
import app.composer.image.ComposerImageToken
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.withContext

/**
 * Runs ComposerImageAdoptExit inside NonCancellable, then resets the activity's load state.
 */
internal class ComposerImageAdoptStarter(
    private val activity: ConversationActivity,
    private val job: Job?,
    private val token: ComposerImageToken,
    private val target: ConversationRef,
    private val threadKey: String,
) {
    suspend fun run() {
        withContext(NonCancellable) {
            ComposerImageAdoptExit(
                job = job,
                token = token,
                activity = activity,
                target = target,
                threadKey = threadKey,
            ).run()
        }
        // These lines run after the exit has finished, whichever branch it took.
        activity.loadJob = null
        activity.updateControls()
    }
}
