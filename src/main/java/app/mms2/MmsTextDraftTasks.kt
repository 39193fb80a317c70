package app.mms2

import app.promotion.MmsTextDraftPromotionRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** One draft mutation or check at a time in this process, so a revision read stays the one replaced. */
private val draftMutex = Mutex()

/**
 * Confirms that the promotion's source row is still the stored draft the evidence was taken from:
 * same row, thread, draft transaction id and date; otherwise a concurrent mutation.
 */
internal class InspectPromotionTask(
    private val repository: MmsTextDraftRepository,
    private val evidence: MmsTextDraftPromotionEvidence,
) : suspend () -> Any {
    override suspend fun invoke(): Any = withContext(repository.ioDispatcher) {
        draftMutex.withLock {
            val source = evidence.source
            val draft = repository.draftStore.loadDraftById(source.messageId)
            if (draft == null ||
                draft.threadId != source.expectedThreadId ||
                draft.revision.transactionId != source.draftTransactionId ||
                draft.updatedAtMillis / 1_000L != source.sourceDateSeconds
            ) {
                DraftRejected(DraftConcurrentMutation(source.messageId, OPERATION))
            } else {
                PromotionSourceConfirmed(draft)
            }
        }
    }

    private companion object {
        const val OPERATION = "inspect MMS text draft promotion"
    }
}

/**
 * Checks that the draft the request names is the thread's stored draft: same revision, same
 * time, and recipients that normalize to the request's [target]; otherwise a concurrent mutation.
 */
internal class PreparePromotionTask(
    private val repository: MmsTextDraftRepository,
    private val target: PreparedMmsTextDraftTarget,
    private val request: MmsTextDraftPromotionRequest,
) : suspend () -> Any {
    override suspend fun invoke(): Any = withContext(repository.ioDispatcher) {
        draftMutex.withLock {
            val draft = repository.draftStore.loadDraft(target.expectedThreadId)
            val storedTarget = draft?.let {
                (DraftValidation.validateRecipients(ThreadRecipients(it.threadId, it.recipients)) as? Success)?.value
            }
            if (draft == null ||
                draft.revision != request.revision ||
                draft.updatedAtMillis != request.updatedAtMillis ||
                storedTarget != target
            ) {
                DraftRejected(DraftConcurrentMutation(request.revision.messageId, OPERATION))
            } else {
                PromotionPrepared(draft, target)
            }
        }
    }

    private companion object {
        const val OPERATION = "prepare MMS text draft promotion"
    }
}

/**
 * Writes the thread's draft: the stored draft must be the one the request replaces ([replacement],
 * by revision and content) or, with no replacement, there must be none; then the old row goes and
 * the new one is written under [transaction].
 */
internal class WriteDraftTask(
    private val content: PreparedMmsTextDraft?,
    private val repository: MmsTextDraftRepository,
    private val addressing: PreparedMmsTextDraftTarget,
    private val replacement: DraftReplacement?,
    private val transaction: MmsTransactionId,
    private val updatedAtMillis: Long,
) : suspend () -> Any {
    override suspend fun invoke(): Any = withContext(repository.ioDispatcher) {
        draftMutex.withLock {
            val store = repository.draftStore
            val current = store.loadDraft(addressing.expectedThreadId)
            if (replacement == null) {
                if (current != null) return@withLock DraftRejected(DraftConcurrentMutation(current.revision.messageId, OPERATION))
            } else if (current == null || !matches(current, replacement)) {
                return@withLock DraftRejected(DraftConcurrentMutation(replacement.revision.messageId, OPERATION))
            }
            if (current != null && current.revision.transactionId == transaction.wireValue) {
                return@withLock DraftRejected(
                    DraftInvalidInput("plannedWriteTransaction", "Planned write must use a new transaction"),
                )
            }
            if (current != null && store.deleteDraft(current.revision.messageId) != 1) {
                return@withLock DraftRejected(DraftConcurrentMutation(current.revision.messageId, OPERATION))
            }
            DraftWritten(store.insertDraft(addressing, content, updatedAtMillis, transaction, repository.packageName))
        }
    }

    private fun matches(current: StoredMmsTextDraft, replacement: DraftReplacement): Boolean {
        if (current.revision != replacement.revision) return false
        return when (replacement) {
            is TextDraftReplacement ->
                current.text == replacement.content.text &&
                    current.updatedAtMillis / 1_000L == replacement.content.updatedAtMillis / 1_000L &&
                    sameAttachments(current.attachments, replacement.content.attachments)
            is SnapshotDraftReplacement ->
                current.text == replacement.body &&
                    current.updatedAtMillis / 1_000L == replacement.updatedAtMillis / 1_000L &&
                    sameAttachments(current.attachments, replacement.attachments)
        }
    }

    private fun sameAttachments(a: List<DraftAttachment>, b: List<DraftAttachment>): Boolean =
        a.size == b.size && a.zip(b).all { (x, y) -> x.contentType == y.contentType && x.getData().contentEquals(y.getData()) }

    private companion object {
        const val OPERATION = "write exact MMS text draft"
    }
}
