/*
 * Writes the identity of one SMS part onto a sent or delivered report intent as extras and reads
 * it back, checking that each field is present and in range. A caller puts the identity on with
 * writeIdentity before the intent is sent, and the report's receiver reads it with parseResult;
 * both must use the same extra keys.
 */
package intents

import android.content.Intent
import app.sms.InvalidResult
import app.sms.SmsCallbackIdentity
import app.sms.ValidResult
import app.sms.ValidationResult

private const val EXTRA_MESSAGE_ID = "com.lannerix.jennamessages.extra.MESSAGE_ID"
private const val EXTRA_THREAD_ID = "com.lannerix.jennamessages.extra.THREAD_ID"
private const val EXTRA_ADDRESS = "com.lannerix.jennamessages.extra.ADDRESS"
private const val EXTRA_SUBSCRIPTION_ID = "com.lannerix.jennamessages.extra.SUBSCRIPTION_ID"
private const val EXTRA_PART_INDEX = "com.lannerix.jennamessages.extra.PART_INDEX"
private const val EXTRA_TOTAL_PARTS = "com.lannerix.jennamessages.extra.TOTAL_PARTS"

/** Puts the message part that a sent or delivered report is about on its intent. */
fun writeIdentity(intent: Intent, identity: SmsCallbackIdentity) {
    intent.putExtra(EXTRA_MESSAGE_ID, identity.messageId)
        .putExtra(EXTRA_THREAD_ID, identity.threadId)
        .putExtra(EXTRA_ADDRESS, identity.address)
        .putExtra(EXTRA_SUBSCRIPTION_ID, identity.subscriptionId)
        .putExtra(EXTRA_PART_INDEX, identity.partIndex)
        .putExtra(EXTRA_TOTAL_PARTS, identity.totalParts)
}

/** Reads back a report's message part; the first missing or out-of-range field is named. */
fun parseResult(intent: Intent): ValidationResult {
    // A missing extra falls back to -1, so an absent message id or thread id fails the "<= 0"
    // checks below just as a zero or negative one does.
    val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1L)
    val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
    val address = intent.getStringExtra(EXTRA_ADDRESS)
    val totalParts = intent.getIntExtra(EXTRA_TOTAL_PARTS, -1)
    val partIndex = intent.getIntExtra(EXTRA_PART_INDEX, -1)
    return when {
        messageId <= 0L -> InvalidResult("messageId")
        threadId <= 0L -> InvalidResult("threadId")
        address.isNullOrBlank() -> InvalidResult("address")
        // Presence is checked rather than the value, since any int can be a subscription id; the
        // -1 fallback in the later read is used only after this check has passed.
        !intent.hasExtra(EXTRA_SUBSCRIPTION_ID) -> InvalidResult("subscriptionId")
        // The total is checked before the index because the index's range depends on it.
        totalParts < 1 -> InvalidResult("totalParts")
        // With totalParts = 3, the valid indexes are 0, 1 and 2; an index of 3, or a missing index
        // read as -1, is rejected.
        partIndex !in 0 until totalParts -> InvalidResult("partIndex")
        else -> ValidResult(
            SmsCallbackIdentity(
                messageId,
                threadId,
                address,
                intent.getIntExtra(EXTRA_SUBSCRIPTION_ID, -1),
                partIndex,
                totalParts,
            ),
        )
    }
}
