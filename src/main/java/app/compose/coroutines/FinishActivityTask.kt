/*
 * Runs the composer reset under NonCancellable, so the jobs are joined and the image released even
 * if this coroutine is cancelled. The Boolean result either finishes the activity or, on a live
 * activity, shows a cleanup error.
 */
package app.compose.coroutines

import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.compose.NewConversationActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Releases the composer's image work and finishes the activity once that succeeded. */
internal suspend fun finishActivityTask(activity: NewConversationActivity, ledger: Job?, composer: Job?) {
    val closed = withContext(NonCancellable) { resetComposerTask(ledger, activity, composer) } as Boolean
    if (closed) {
        if (!activity.isDestroyed) {
            activity.finish()
        }
    } else if (!activity.isDestroyed && !activity.isFinishing) {
            activity.showInputError(R.string.error_composer_cleanup_failed)
        }
    activity.closeJob = null
}
