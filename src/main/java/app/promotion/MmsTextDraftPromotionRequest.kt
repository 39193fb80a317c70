package app.promotion

import app.mms2.TextDraftRevision
import app.mms2.ThreadRecipients

/**
 * A request to promote the thread's stored MMS text draft to an outgoing message: the thread and
 * recipients the composer shows, the draft [revision] it read and that draft's [updatedAtMillis]
 * (the provider keeps whole seconds, so it must be an exact whole second).
 */
class MmsTextDraftPromotionRequest(
    val expectedThread: ThreadRecipients,
    val revision: TextDraftRevision,
    val updatedAtMillis: Long,
) {
    override fun toString(): String =
        "MmsTextDraftPromotionRequest(expectedThreadId=${expectedThread.threadId}, revision=$revision, " +
            "updatedAtMillis=$updatedAtMillis)"
}
