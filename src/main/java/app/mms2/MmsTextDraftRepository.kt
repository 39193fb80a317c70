/*
 * Gates and validates MMS text draft operations before handing the work to task objects run
 * through runCatchingIfCancellable. Each public suspend function first asks mutationBlockedIssue
 * for a blocking reason. It then checks its request with DraftValidation and
 * validateRevisionForCommit, returning DraftRejected at the first failure. Only when every check
 * passes is the task built, and it receives this repository so it can reach the resolver, stores,
 * dispatcher and generator declared here. Results are typed Any: either a DraftRejected or
 * whatever runCatchingIfCancellable returns.
 */
package app.mms2

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import app.ids.MmsProviderIdGenerator
import app.mmsaccess.mutationBlockedIssue
import app.mmsaccess.runCatchingIfCancellable
import app.mmsaccess.validateRevisionForCommit
import app.promotion.MmsTextDraftPromotionRequest
import app.tokens.TransactionTokenFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class MmsTextDraftRepository(
    context: Context,
) {
    val contentResolver: ContentResolver = context.applicationContext.contentResolver
    /** Only the application context: mutationBlockedIssue reads the SMS role and permissions through it. */
    val appContext: Context = context.applicationContext
    /**
     * Three separate MmsProviderStore instances are built from the same application context, one
     * per field, rather than one shared store.
     */
    internal val threadStore = MmsProviderStore(context.applicationContext)
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    internal val messageStore = MmsProviderStore(context.applicationContext)
    internal val partStore = MmsProviderStore(context.applicationContext)
    /**
     * Two flags from the running SDK level: API 29 gives MmsCapabilities(false, false), API 33
     * gives (true, false), and 34 or above gives (true, true).
     */
    val capabilities: MmsCapabilities =
        Build.VERSION.SDK_INT.let { sdk -> MmsCapabilities(sdk >= 30, sdk >= 34) }
    val packageName: String = context.applicationContext.packageName
    val transactionIdFactory: () -> MmsTransactionId = MmsTransactionId.Companion::createDraft
    /**
     * The draft store is bound to the same resolver held above.
     */
    val draftStore: MmsTextDraftStore = AndroidMmsTextDraftStore(contentResolver)
    val idGenerator: MmsProviderIdGenerator = MmsProviderIdGenerator(0)

    /**
     * Inspection applies only the blocking check; the evidence is passed to InspectPromotionTask
     * without further validation here.
     */
    suspend fun inspectPromotion(evidence: MmsTextDraftPromotionEvidence): Any {
        val blockedIssue = mutationBlockedIssue()
        if (blockedIssue != null) {
            return DraftRejected(blockedIssue)
        }
        return runCatchingIfCancellable(
            "inspect MMS text draft promotion",
            InspectPromotionTask(this, evidence),
        )
    }

    /**
     * Checks run in a fixed order (blocking state, recipients, revision, then timestamp), and only
     * the first failure is reported.
     */
    suspend fun preparePromotion(request: MmsTextDraftPromotionRequest): Any {
        val blockedIssue = mutationBlockedIssue()
        if (blockedIssue != null) {
            return DraftRejected(blockedIssue)
        }

        // validateRecipients yields either Success with the normalized thread target or
        // WriteFailure, whose reason returns from preparePromotion straight from inside the when.
        val threadContext =
            when (val normalized = DraftValidation.validateRecipients(request.expectedThread)) {
                is Success -> normalized.value
                is WriteFailure -> return DraftRejected(normalized.reason)
            }
        val revisionIssue = validateRevisionForCommit(request.revision)
        if (revisionIssue != null) return DraftRejected(revisionIssue)
        // Only a positive timestamp on an exact whole second is accepted.
        if (request.updatedAtMillis < 1_000L || request.updatedAtMillis % 1_000L != 0L) {
            // Worked cases: 2_000 passes, 1_500 fails on the remainder 500, and 999 fails the
            // lower bound; both failures name the field expectedUpdatedAtMillis.
            return DraftRejected(
                DraftInvalidInput(
                    field = "expectedUpdatedAtMillis",
                    detail = "Expected draft generation must be an exact whole second",
                ),
            )
        }
        // The normalized thread context, not the raw request.expectedThread, goes to the task
        // alongside the original request.
        return runCatchingIfCancellable(
            "prepare MMS text draft promotion",
            PreparePromotionTask(this, threadContext, request),
        )
    }

    /**
     * Builds three inputs for WriteDraftTask: the new content with its addressing, the existing
     * draft being replaced, and a draft transaction id. It rejects at the first one that is
     * invalid.
     */
    suspend fun writeExactDraft(request: MmsTextDraftWriteRequest): Any {
        val blockedIssue = mutationBlockedIssue()
        if (blockedIssue != null) {
            return DraftRejected(blockedIssue)
        }
        val expectedThread = request.expectedThread
        val addressing: PreparedMmsTextDraftTarget
        val content: PreparedMmsTextDraft?
        if (request.text.isEmpty() && request.attachments.isEmpty()) {
            // An empty draft carries no content, only its recipients and timestamp.
            if (request.updatedAtMillis < 1_000L) {
                return DraftRejected(
                    DraftInvalidInput("updatedAtMillis", "Draft timestamp must be at least one second"),
                )
            }
            addressing =
                when (val normalized = DraftValidation.validateRecipients(expectedThread)) {
                    is Success -> normalized.value
                    is WriteFailure -> return DraftRejected(normalized.reason)
                }
            content = null
        } else {
            // Non-empty drafts are validated in full with a null revision, and the addressing is
            // then taken from the validated result instead of being validated separately.
            content =
                when (
                    val validated = DraftValidation.validateDraft(
                        ReconcileInput(
                            expectedThread,
                            request.text,
                            request.updatedAtMillis,
                            null,
                            request.attachments,
                        ),
                    )
                ) {
                    is DraftSuccess -> validated.value
                    is DraftFailure -> return DraftRejected(validated.reason)
                }
            addressing = PreparedMmsTextDraftTarget(content.expectedThreadId, content.recipients)
        }

        // Describes what the write replaces. It is null for no draft, or a text draft revalidated
        // like new content but with its own revision. For a snapshot, only the revision is
        // checked, and its body and attachments pass through unvalidated.
        val replacement: DraftReplacement? =
            when (val existing = request.existingDraft) {
                NoExistingDraft -> null
                is ExistingTextDraft -> {
                    val revision = existing.revision
                    val revisionIssue = validateRevisionForCommit(revision)
                    if (revisionIssue != null) return DraftRejected(revisionIssue)
                    when (
                        val validated = DraftValidation.validateDraft(
                            ReconcileInput(
                                expectedThread,
                                existing.text,
                                existing.updatedAtMillis,
                                revision,
                                existing.attachments,
                            ),
                        )
                    ) {
                        is DraftSuccess -> TextDraftReplacement(revision, validated.value)
                        is DraftFailure -> return DraftRejected(validated.reason)
                    }
                }
                is ExistingSnapshotDraft -> {
                    val revision = existing.revision
                    val revisionIssue = validateRevisionForCommit(revision)
                    if (revisionIssue != null) return DraftRejected(revisionIssue)
                    SnapshotDraftReplacement(revision, existing.updatedAtMillis, existing.body, existing.attachments)
                }
            }

        // Planned transaction ids are "jmd-<token>" for drafts and "jm-<token>" for outgoing messages.
        val plannedId = request.plannedWriteTransaction.id
        // Example: "jmd-abc" splits into DRAFT and "abc", and "jm-abc" into OUTGOING and "abc".
        // Any other prefix makes return@let yield null, as does a token that
        // TransactionTokenFormat does not match.
        val transactionId: MmsTransactionId? = plannedId?.let { id ->
            val (kind, token) = when {
                id.startsWith("jmd-") -> MmsTransactionKind.DRAFT to id.substring(4)
                id.startsWith("jm-") -> MmsTransactionKind.OUTGOING to id.substring(3)
                else -> return@let null
            }
            token.takeIf { TransactionTokenFormat.matches(it) }?.let { MmsTransactionId(kind, it) }
        }
        // A missing, unprefixed or badly formatted planned id is rejected, and so is a well-formed
        // "jm-" outgoing id, because only draft transactions are written here.
        val transaction = transactionId?.takeIf { it.kind == MmsTransactionKind.DRAFT } ?: return DraftRejected(
            DraftInvalidInput("plannedWriteTransaction", "Planned write must contain an exact jmd transaction"),
        )
        // updatedAtMillis is passed separately because content is null for an empty draft, so the
        // timestamp could not be taken from it.
        return runCatchingIfCancellable(
            "write exact MMS text draft",
            WriteDraftTask(content, this, addressing, replacement, transaction, request.updatedAtMillis),
        )
    }
}
