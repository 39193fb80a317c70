/*
 * Describes a write of a text MMS draft into an expected thread, with its source, text, timestamp,
 * attachments and planned transaction.
 */
package app.mms2

internal class MmsTextDraftExactWriteRequest(
    val expectedThread: ThreadRecipients,
    val source: MmsTextDraftExactWriteSource,
    val text: String,
    val updatedAtMillis: Long,
    attachments: List<MmsDraftAttachment>,
    val plannedWriteTransaction: DraftWriteTransaction
) {
    /**
     * toList copies the caller's list, so later changes to that list do not reach this request.
     */
    val attachments: List<MmsDraftAttachment> = attachments.toList()

    /**
     * Prints only the thread ID, the counts and the timestamp, and redacts source, text and
     * transaction.
     */
    override fun toString(): String {
        return "MmsTextDraftExactWriteRequest(expectedThreadId=${expectedThread.threadId}, " +
            "recipientCount=${expectedThread.recipients.size}, source=<redacted>, " +
            "text=<redacted>, updatedAtMillis=$updatedAtMillis, " +
            "attachmentCount=${attachments.size}, plannedWriteTransaction=<redacted>)"
    }
}
