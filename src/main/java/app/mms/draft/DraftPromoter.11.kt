@file:JvmName("DraftPromoter")
@file:JvmMultifileClass

package app.mms.draft

import app.mms.deletion.deleteDraftMessage
import app.mms.failure.DraftFailureMapper
import app.mms2.*
import app.mms5.MmsDecoder
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun clearMmsTextDraft(
    repository: MmsTextDraftRepository,
    target: PreparedMmsTextDraftTarget,
    expectedRevision: DraftRevision,
    ownedPredicate: DraftRevisionPredicate?,
) {
    val originalTarget = DraftFailureMapper.resolveProviderThread(repository, target)
    // One row past the bound shows whether the scan was complete.
    val allDrafts =
        MmsDecoder.queryMessages(repository, target.expectedThreadId, 65, false, null)
    if (allDrafts.size > 64) {
        // Clearing refuses a partial scan, because drafts past the bound would survive without
        // notice.
        throw DraftError.ProviderRejected(
            detail = "clear MMS draft requires a complete bounded published scan",
        )
    }

    // Every scanned draft is checked before anything is deleted, so any conflict here leaves the
    // thread unchanged.
    val currentCandidates = mutableListOf<OwnedDraftCandidate>()
    for (scannedMessage in allDrafts) {
        when (val resolution =
            MmsDecoder.resolveLookup(
                repository = repository,
                draftReference = scannedMessage,
                expectedThreadId = target.expectedThreadId,
            )) {
            is DraftLookup.Owned -> {
                val candidate = resolution.draft
                val messageIdentifier = candidate.header.messageId
                // One owned draft with other recipients aborts the whole clear, not just that row.
                if (candidate.draft.addresses != target.recipients) {
                    throw DraftError.Conflict(
                        target.expectedThreadId,
                        messageIdentifier,
                        DraftErrorReason.RECIPIENT_MISMATCH,
                        "Draft recipient set does not match the authoritative target",
                    )
                }
                currentCandidates += candidate
            }
            is DraftLookup.NotAvailable -> throw DraftFailureMapper.malformedNewestError(
                repository,
                target.expectedThreadId,
                resolution.draftReference,
            )
            is DraftLookup.ForeignOrDuplicate -> throw DraftError.Conflict(
                target.expectedThreadId,
                resolution.draftReference,
                DraftErrorReason.FOREIGN_NEWEST,
                "A foreign draft prevents exact deletion",
            )
        }
    }
    // The first scanned owned draft counts as the current revision, and the rest count as older
    // ones.
    val currentCandidate = currentCandidates.firstOrNull()
    if (currentCandidate != null) {
        val current = currentCandidate.draft
        // A null predicate skips the ownership check; only an explicit false fails.
        if (current.draftRef != expectedRevision || ownedPredicate?.invoke(current) == false) {
            throw DraftFailureMapper.expectedRevisionMismatchError(
                repository,
                target.expectedThreadId,
                currentCandidate.header.messageId,
            )
        }
        for (staged in findMatchingStagedDrafts(repository, target)) {
            // Cancellation is checked on both sides of the re-verification so that a cancel
            // arriving during the checks still stops the delete.
            currentCoroutineContext().ensureActive()
            DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
            verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
            currentCoroutineContext().ensureActive()
            repository.deleteDraftMessage(staged, "clear staged MMS text draft")
        }

        val olderCandidates = currentCandidates.drop(1)
        // Reversed order deletes from the far end of the scan first, so rows nearest the current
        // draft go last.
        for (older in olderCandidates.asReversed()) {
            currentCoroutineContext().ensureActive()
            DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
            verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
            currentCoroutineContext().ensureActive()
            repository.deleteDraftMessage(older, "clear older MMS text draft revision")
        }
        DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
    } else {
        // With no owned draft, the expected revision must be gone everywhere. If it still exists,
        // it has left this target. Only NotFound lets the staged leftovers be removed.
        when (val expectedHeader = MmsDecoder.queryHeaderRow(repository, expectedRevision.messageId)) {
            MmsTextDraftHeaderRowResult.NotFound -> Unit
            is MmsTextDraftHeaderRowResult.Found -> throw DraftError.Conflict(
                target.expectedThreadId,
                expectedHeader.row.messageId,
                DraftErrorReason.NEWEST_CHANGED,
                "Expected revision still exists outside the exact draft target",
            )
            is MmsTextDraftHeaderRowResult.Malformed -> throw DraftFailureMapper.malformedNewestError(
                repository,
                target.expectedThreadId,
                expectedHeader.draftReference,
            )
        }
        for (staged in findMatchingStagedDrafts(repository, target)) {
            DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
            verifyPromotionState(repository, target, expectedRevision)
            currentCoroutineContext().ensureActive()
            repository.deleteDraftMessage(staged, "clear staged MMS text draft")
        }
        DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
        verifyPromotionState(repository, target, expectedRevision)
        return
    }

    verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
    // Staged drafts were all deleted above, so one found now was written during the clear.
    if (findMatchingStagedDrafts(repository, target).isNotEmpty()) {
        throw DraftError.Conflict(
            target.expectedThreadId,
            expectedRevision.messageId,
            DraftErrorReason.NEWEST_CHANGED,
            "A matching staged draft appeared during clear",
        )
    }
    // A limit of 2 is enough to tell that exactly one draft, the current one, is left. Zero rows
    // or a second row both fail.
    val postDeleteDrafts =
        MmsDecoder.queryMessages(repository, target.expectedThreadId, 2, false, null)
    if (postDeleteDrafts.size != 1) {
        throw DraftFailureMapper.expectedRevisionMismatchError(
            repository,
            target.expectedThreadId,
            expectedRevision.messageId,
        )
    }
    DraftFailureMapper.verifyRecipientBinding(repository, target, originalTarget)
    verifyDraftHeader(repository, target, expectedRevision, ownedPredicate)
    currentCoroutineContext().ensureActive()
    // The current revision is deleted last, so an earlier failure leaves it in place and a retry
    // still matches the expected revision.
    repository.deleteDraftMessage(currentCandidate, "clear current MMS text draft revision")
    when (val postDeleteResolution =
        MmsDecoder.queryNewestDraft(
            repository = repository,
            expectedThreadId = target.expectedThreadId,
            expectedAddresses = target.recipients,
        )) {
        // Absent is the only outcome that counts as cleared.
        NewestDraftResult.Absent -> Unit
        is NewestDraftResult.Owned -> throw DraftFailureMapper.expectedRevisionMismatchError(
            repository,
            target.expectedThreadId,
            postDeleteResolution.draft.header.messageId,
        )
        is NewestDraftResult.Failed -> throw postDeleteResolution.failure
    }
}

fun checkPromotionHeader(header: CheckMessageHeaderRow, children: PromotionResolution.Children, evidence: MmsTextDraftPromotionEvidence) {
    val headerSize = header.messageSizeBytes
    val childrenSize = children.messageSizeBytes
    // A missing header size fails even when the children size is null as well.
    if (headerSize == null || headerSize != childrenSize) {
        failPromotionConflict(
            evidence = evidence,
            message = "Promotion header size differs from exact children",
        )
    }
}
