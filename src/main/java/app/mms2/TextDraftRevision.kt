/*
 * Identifies a text draft revision by message ID and transaction ID together; two revisions are
 * equal only when both match, and toString prints a placeholder instead of the transaction ID.
 */
package app.mms2

class TextDraftRevision(
    val transactionId: String,
    val messageId: Long
) {
    override fun equals(other: Any?): Boolean {
        val revision = other as? TextDraftRevision ?: return false
        return messageId == revision.messageId && transactionId == revision.transactionId
    }

    override fun hashCode(): Int = 31 * messageId.hashCode() + transactionId.hashCode()

    override fun toString(): String = "MmsTextDraftRevision(messageId=$messageId, transactionId=<redacted>)"
}
