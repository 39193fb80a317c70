/*
 * A single validated SMS row that matched the search text, with read flag and event kind already
 * derived.
 */
package app.search

import app.messaging3.EventKind

data class SmsSearchMatch(
    val messageId: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val timestampMillis: Long,
    val isRead: Boolean,
    val state: EventKind,
    val subscriptionId: Int,
)
