package app.compose.coroutines

import com.lannerix.jennamessages.compose.NewConversationActivity
import q5.C0_2

/**
 * Either job may be null. Each non-null job goes to q5.F_2.i before its field is cleared.
 */
internal suspend fun setupConversation(activity: NewConversationActivity, primary: C0_2?, secondary: C0_2?) {
    primary?.let { q5.F_2.i(it) }
    activity.pendingLookupJob = null
    secondary?.let { q5.F_2.i(it) }
    activity.shareJob = null
    activity.importingShare = false
    activity.tryReleaseImage()
}
