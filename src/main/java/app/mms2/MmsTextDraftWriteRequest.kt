package app.mms2

/**
 * A request to store the thread's MMS text draft exactly: [text] and [attachments] (both empty for
 * an empty draft, which keeps only recipients and time), replacing [existingDraft] (the draft the
 * composer read, or [NoExistingDraft]) under the planned "jmd-" transaction.
 */
class MmsTextDraftWriteRequest(
    val expectedThread: ThreadRecipients,
    val text: String,
    val updatedAtMillis: Long,
    attachments: List<DraftAttachment>,
    val existingDraft: ExistingDraft,
    val plannedWriteTransaction: DraftWriteTransaction,
) {
    val attachments: List<DraftAttachment> = attachments.toList()

    override fun toString(): String =
        "MmsTextDraftWriteRequest(expectedThreadId=${expectedThread.threadId}, text=<redacted>, " +
            "updatedAtMillis=$updatedAtMillis, attachmentCount=${attachments.size}, existingDraft=$existingDraft)"
}

/** The transaction a draft write is planned under: [id] is "jmd-<token>" (null when none was planned). */
data class DraftWriteTransaction(val id: String?) {
    override fun toString(): String = "DraftWriteTransaction(id=<redacted>)"
}

/** The draft a write replaces, as the composer read it. */
sealed interface ExistingDraft

/** The thread had no stored draft. */
object NoExistingDraft : ExistingDraft {
    override fun toString(): String = "NoExistingDraft"
}

/** A text draft this repository wrote: its revision and contents. */
class ExistingTextDraft(
    val revision: TextDraftRevision,
    val text: String,
    val updatedAtMillis: Long,
    val attachments: List<DraftAttachment>,
) : ExistingDraft {
    override fun toString(): String = "ExistingTextDraft(revision=$revision, updatedAtMillis=$updatedAtMillis)"
}

/** A draft known only from a snapshot of its rows: replaced by revision, its body passes through. */
class ExistingSnapshotDraft(
    val revision: TextDraftRevision,
    val updatedAtMillis: Long,
    val body: String,
    val attachments: List<DraftAttachment>,
) : ExistingDraft {
    override fun toString(): String = "ExistingSnapshotDraft(revision=$revision, updatedAtMillis=$updatedAtMillis)"
}

/** The stored draft a write replaces, checked against the provider before it is removed. */
sealed interface DraftReplacement {
    val revision: TextDraftRevision
}

class TextDraftReplacement(
    override val revision: TextDraftRevision,
    val content: PreparedMmsTextDraft,
) : DraftReplacement

class SnapshotDraftReplacement(
    override val revision: TextDraftRevision,
    val updatedAtMillis: Long,
    val body: String,
    val attachments: List<DraftAttachment>,
) : DraftReplacement

/** What the repository's operations return besides their success value: the first issue met. */
data class DraftRejected(val reason: DraftError)

/** A draft write stored [draft] (null: the thread's draft was emptied and removed). */
data class DraftWritten(val draft: StoredMmsTextDraft?)

/** The promotion source is still the thread's stored draft, unchanged since the evidence was taken. */
data class PromotionSourceConfirmed(val draft: StoredMmsTextDraft)

/** The draft a promotion request names is the stored one, with the request's recipients. */
data class PromotionPrepared(val draft: StoredMmsTextDraft, val target: PreparedMmsTextDraftTarget)

/** A thread's MMS text draft as the provider holds it. */
class StoredMmsTextDraft(
    val revision: TextDraftRevision,
    val threadId: Long,
    val recipients: List<String>,
    val text: String,
    val updatedAtMillis: Long,
    val attachments: List<DraftAttachment>,
) {
    override fun toString(): String =
        "StoredMmsTextDraft(revision=$revision, threadId=$threadId, recipientCount=${recipients.size}, " +
            "text=<redacted>, updatedAtMillis=$updatedAtMillis, attachmentCount=${attachments.size})"
}
