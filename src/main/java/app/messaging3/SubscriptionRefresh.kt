/*
 * Runs SubscriptionLoader on the IO dispatcher and stores the outcome in pendingDraftResult. On
 * success it stores the list and calls updateSubscriptionId. Otherwise it stores an empty list and
 * shows a status message chosen by the result.
 */
package app.messaging3

import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionRefresh(private val activity: ConversationActivity) {
  suspend fun refresh() {
    when (val result = withContext(Dispatchers.IO) { SubscriptionLoader(activity)() }) {
      is SuccessState -> {
        activity.pendingDraftResult = result.subscriptions as List<ActiveSubscription>
        activity.updateSubscriptionId()
      }
      // The loader returns ServiceConnectionManager when the phone-state permission is missing or
      // access is refused.
      ServiceConnectionManager -> {
        activity.pendingDraftResult = emptyList()
        activity.showStatus(R.string.sim_permission_missing)
      }
      is Failure2 -> {
        activity.pendingDraftResult = emptyList()
        activity.showStatus(R.string.sim_load_failed)
      }
      else -> throw NoWhenBranchMatchedException()
    }
  }
}
