/*
 * Leaves the conversation for MainActivity only after roleCheck confirms that the activity may go.
 * roleCheck stops the three given jobs and settles any role loss for the target. On true,
 * MainActivity is brought to the front and this activity finishes.
 */
package app.messaging3

import android.content.Intent
import android.widget.Toast
import com.lannerix.jennamessages.MainActivity
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import lease.LeaseSession

internal suspend fun ConversationActivity.launchMain(
    roleResult: Job?,
    availableRole: Job?,
    detachedSearch: Job?,
    target: ComposerTarget?,
    accepted: LeaseTicket?,
    session: LeaseSession?
) {
    // With NonCancellable, the job stops and the lease claim finish even when the caller is
    // already cancelled.
    val activityStillValid = withContext(NonCancellable) {
        roleCheck(
            roleResult = roleResult,
            availableRole = availableRole,
            detachedSearch = detachedSearch,
            session = session,
            accepted = accepted,
            target = target
        )
    }
    // On false, the message is shown and finishJob (the role-loss exit) cleared; MainActivity is not started and this
    // activity stays open.
    if (!activityStillValid) {
        // The status line needs the view binding, so without it the message is shown as a long
        // Toast.
        if (binding != null) showStatus(R.string.leave_image_gate_busy) else Toast.makeText(this, R.string.leave_image_gate_busy, Toast.LENGTH_LONG).show()
        finishJob = null
        return
    }
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops the activities above it,
    // rather than stacking a new instance.
    startActivity(
        Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
    finish()
}
