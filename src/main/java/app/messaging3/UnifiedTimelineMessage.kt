/*
 * One message in the unified timeline, with its id, thread, time, direction, sender and content,
 * plus provider issues, SMS retry, manual download attempts, MMS receipt state, participants and
 * error code. Attachments default to an empty list, and the last four fields default to null.
 */
package app.messaging3

import app.mms.receipts.MmsReceiptState
import app.messaging3.TimelineAttachment as ProviderAttachment

data class UnifiedTimelineMessage(
    val id: TimelineMessageId,
    val threadId: Long?,
    val timestampMillis: Long?,
    val direction: MessageDirection,
    val sender: String?,
    val subject: String?,
    val text: String?,
    val status: MessageStatus?,
    val attachments: List<ProviderAttachment> = emptyList(),
    val providerIssues: List<ProviderIssue>,
    val smsRetryAvailable: Boolean,
    val manualDownloadAttemptsRemaining: Int? = null,
    val mmsReceiptState: MmsReceiptState? = null,
    val participants: String? = null,
    val errorCode: Int? = null,
)
