/*
 * writeAction stores an action's thread id as an intent extra, and its address and subscription id
 * only when they are not null. parseActionIntent reads the same keys back, checks them and returns
 * Valid or Invalid, so both methods must keep using these keys.
 */
package app.notification.helpers

import android.content.Intent
import android.telephony.SubscriptionManager

/** The conversation extras that notification actions (mark read, reply) carry to their receivers. */
internal object MessageUtils {
    private const val EXTRA_THREAD_ID = "com.lannerix.jennamessages.extra.THREAD_ID"
    private const val EXTRA_ADDRESS = "com.lannerix.jennamessages.extra.ADDRESS"
    private const val EXTRA_SUBSCRIPTION_ID = "com.lannerix.jennamessages.extra.SUBSCRIPTION_ID"

    fun writeAction(intent: Intent, action: NotificationConversationAction) {
        intent.putExtra(EXTRA_THREAD_ID, action.threadId)
        action.address?.let { intent.putExtra(EXTRA_ADDRESS, it) }
        action.subscriptionId?.let { intent.putExtra(EXTRA_SUBSCRIPTION_ID, it) }
    }

    /** A missing or non-positive thread id is refused; address and subscription stay optional. */
    fun parseActionIntent(intent: Intent): ActionResult {
        // A missing thread id reads as -1 and is refused below.
        val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
        if (threadId <= 0L) return Invalid("missing thread id")
        val address = intent.getStringExtra(EXTRA_ADDRESS)?.takeIf { it.isNotBlank() }
        // A subscription extra that is present but invalid refuses the whole intent, while a blank
        // address only becomes null.
        val subscriptionId = if (intent.hasExtra(EXTRA_SUBSCRIPTION_ID)) {
            intent.getIntExtra(EXTRA_SUBSCRIPTION_ID, SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                .takeIf { SubscriptionManager.isValidSubscriptionId(it) }
                ?: return Invalid("invalid subscription id")
        } else {
            null
        }
        return Valid(NotificationConversationAction(threadId, address, subscriptionId))
    }
}
