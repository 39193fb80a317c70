/*
 * Runs the composer reset under NonCancellable. If it fails, a cleanup error is shown and
 * resolveJob is cleared. Otherwise the main screen is opened and this one finished.
 */
package app.compose.coroutines

import android.content.Intent
import com.lannerix.jennamessages.MainActivity
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.compose.NewConversationActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Resets the composer and returns to the main screen once that succeeded. */
internal suspend fun returnToMainTask(activity: NewConversationActivity, ledger: Job?, composer: Job?) {
    val destroyed = withContext(NonCancellable) { resetComposerTask(ledger, activity, composer) } as Boolean
    if (!destroyed) {
        activity.showInputError(R.string.error_composer_cleanup_failed)
        activity.resolveJob = null
        return
    }
    val mainIntent = Intent(activity, MainActivity::class.java).apply {
        // CLEAR_TOP with SINGLE_TOP reuses an existing main screen in the task and clears the
        // activities above it, instead of stacking a new one.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    activity.startActivity(mainIntent)
    activity.finish()
}
