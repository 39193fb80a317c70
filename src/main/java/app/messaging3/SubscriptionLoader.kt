/*
 * Reads active SIM subscriptions through the activity's draft store when READ_PHONE_STATE is
 * granted. It keeps only valid subscription ids, orders them with SubscriptionComparator and maps
 * each to an ActiveSubscription. Without the permission, or on a SecurityException, it returns
 * ServiceConnectionManager. Any other exception becomes Failure2.
 */
package app.messaging3

import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.lannerix.jennamessages.thread.ConversationActivity

class SubscriptionLoader(private val activity: ConversationActivity) {
  suspend operator fun invoke(): SubscriptionResult {
    val subscriptionReader = activity.draftStore
    if (ContextCompat.checkSelfPermission(subscriptionReader.context, "android.permission.READ_PHONE_STATE") ==
      PackageManager.PERMISSION_GRANTED
    ) {
      return try {
        // A null list from getActiveSubscriptionInfoList becomes empty and yields a SuccessState
        // with no entries.
        val activeSubscriptions = subscriptionReader.subscriptionManager.getActiveSubscriptionInfoList().orEmpty()
          .filter { SubscriptionManager.isValidSubscriptionId(it.subscriptionId) }
          .sortedWith(SubscriptionComparator(0))
          .mapTo(ArrayList()) { subscription ->
            ActiveSubscription(
              subscriptionId = subscription.subscriptionId,
              slotIndex = subscription.simSlotIndex,
              displayName = subscription.displayName?.toString().orEmpty(),
            )
          }
        SuccessState(activeSubscriptions)
      } catch (e: SecurityException) {
        ServiceConnectionManager
      } catch (e: Exception) {
        Failure2(e)
      }
    }
    return ServiceConnectionManager
  }
}
