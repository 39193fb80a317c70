package app.format

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

/** Formats a message's time of day in the user's 12/24-hour setting. */
class SubscriptionReader(context: Context) {
    private val timeFormat = DateFormat.getTimeFormat(context)

    fun formatTime(timestampMillis: Long): String = timeFormat.format(Date(timestampMillis))
}
