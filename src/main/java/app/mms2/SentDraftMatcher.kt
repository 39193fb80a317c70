/*
 * A predicate that accepts a header row only when its type, message id, transaction id, content
 * type and retrieve status all match.
 */
package app.mms2

/**
 * It compares against the fixed message id, the request's expected transaction id and the draft's
 * fields.
 */
internal class SentDraftMatcher(
    private val messageId: Long,
    private val request: RetrievedMmsRequest,
    private val draft: PreparedRetrieveWrite,
) : (MmsTextDraftHeaderRow) -> Boolean {
    // 132 is the m-retrieve-conf message type.
    override fun invoke(after: MmsTextDraftHeaderRow): Boolean = after.messageType == 132 &&
        after.messageId == messageId &&
        after.transactionId == request.expectedTransactionId &&
        after.contentType == draft.contentType &&
        after.retrieveStatus == draft.retrieveStatus
}
