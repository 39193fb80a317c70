package app.format

import android.content.Context
import android.telephony.SubscriptionManager
import android.text.format.DateFormat
import java.util.Date

/**
 * The conversation screen's reader of the device's SIM subscriptions (SubscriptionLoader), also
 * formatting a message's time of day in the user's 12/24-hour setting.
 */
class SubscriptionReader(val context: Context) {
    private val timeFormat = DateFormat.getTimeFormat(context)

    val subscriptionManager: SubscriptionManager
        get() = context.getSystemService(SubscriptionManager::class.java)

    fun formatTime(timestampMillis: Long): String = timeFormat.format(Date(timestampMillis))
}
