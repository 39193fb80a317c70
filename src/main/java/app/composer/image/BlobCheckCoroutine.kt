package app.composer.image

import app.composer.image.ConfirmationOrder.InsertOrder
import app.composer.image.ConfirmationOrder.UpdateOrder

private suspend fun ImageLeaseStore.blobCheck(
    target: BlobCheckTarget,
    request: BlobRemovalRequest,
): CompanionOutcome {
    val rejected = ConflictOutcome
    val writeOutput = target.writeOutput
    val source = target.source
    // An insert requires both writeOutput and source to be absent. Update and confirm requests
    // require both to be present.
    when (request) {
        InsertRequest -> {
            if (writeOutput != null || source != null) return rejected
        }

        UpdateRequest -> {
            if (writeOutput == null || source == null) return rejected
        }

        is ConfirmRequest -> {
            val confirmed = request.confirmation
            if (writeOutput == null || source == null) return rejected
            when (request.order) {
                // The confirmation must come from the planned transaction and carry the same body
                // hash. Its time must equal the planned time truncated to seconds, e.g. 5_999
                // becomes 5_000.
                InsertOrder -> if (
                    confirmed.revision.transactionId != writeOutput.transactionId ||
                    confirmed.bodySha256 != target.body?.bodySha256 ||
                    confirmed.updatedAtMillis != writeOutput.updatedAtMillis / 1_000L * 1_000L
                ) {
                    return rejected
                }

                // An update must come from another transaction. When a prior record is present,
                // its message id must also be strictly higher.
                UpdateOrder -> if (
                    confirmed.revision.transactionId == writeOutput.transactionId ||
                    (source is PresentRecord && confirmed.revision.messageId <= source.revision.messageId)
                ) {
                    return rejected
                }
            }
        }
    }

    val updated = RemovalConfirmed(
        reservation = target.reservation,
        descriptor = target.descriptor,
        request = request,
    )
    val journal = readJournal()
    if (journal !is LoadedJournal) {
        onJournalUnavailable(journal)
        return JournalUnavailableOutcome
    }
    val ownerKey = target.reservation.ownerKey
    val entries = journal.entries
    val current = entries[ownerKey] ?: return AbsentOutcome
    // As in the other transitions, a repeat succeeds only when both the state and the evidence
    // match.
    return when (val existing = current.state) {
        is RemovalConfirmed -> if (
            existing == updated &&
            current.transitionEvidence.contentEquals(target.leaseDigest())
        ) {
            PageResult(updated)
        } else {
            rejected
        }

        // The journal is written only when the entry still holds exactly this target.
        target -> {
            entries[ownerKey] = JournalEntry(updated, target.leaseDigest())
            writeJournal(entries)
            PageResult(updated)
        }

        else -> rejected
    }
}
