/*
 * Checks a removal proof against a pending provider entry and, if it fits, moves that entry's
 * journal record to a confirmed-removal state. The kind of proof must match whether a planned
 * output and a source exist. The journal is then read, and a repeated call with the same proof and
 * evidence resolves without writing again.
 */
package app.composer.image

import app.composer.image.CallbackResult.PLANNED
import app.composer.image.CallbackResult.SUPERSEDING
import app.composer.image.RemovalProof.CallbackIdentity
import app.composer.image.RemovalProof.RemovalUnknown

internal suspend fun ImageLeaseStore.blobCheck(
    target: ProviderPending,
    request: RemovalProof,
): BlobState {
    val rejected = LeaseConflict
    val writeOutput = target.plannedOutput
    val source = target.source
    when (request) {
        CallbackIdentity -> {
            // A callback identity is accepted only when there is neither a planned output nor a
            // source.
            if (writeOutput != null || source != null) return rejected
        }

        RemovalUnknown -> {
            // An unknown removal needs both a planned output and a source.
            if (writeOutput == null || source == null) return rejected
        }

        is MetadataIssue -> {
            val confirmed = request.record
            if (writeOutput == null || source == null) return rejected
            when (request.mode) {
                // The record must carry the planned transaction, the body hash and the planned
                // time cut down to whole seconds. For example, a planned time of 1_234_567 ms must
                // appear as 1_234_000.
                PLANNED -> if (
                    confirmed.revision.transactionId != writeOutput.transactionId ||
                    confirmed.bodySha256 != target.body?.bodySha256 ||
                    confirmed.updatedAtMillis != writeOutput.updatedAtMillis / 1_000L * 1_000L
                ) {
                    return rejected
                }

                // A superseding record needs a different transaction. When the source is present,
                // it also needs a strictly higher messageId.
                SUPERSEDING -> if (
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
        proof = request,
    )
    val journal = readJournal()
    if (journal !is ReadyState) return journalFailure(journal)
    val ownerKey = target.reservation.ownerKey
    val entries = journal.entries
    val current = entries[ownerKey] ?: return LeaseNotFound
    // If the entry is already confirmed, only an identical state whose stored evidence matches
    // this target's digest resolves, so a retry does not write.
    return when (val existing = current.state) {
        is RemovalConfirmed -> if (
            existing == updated &&
            current.transitionEvidence.contentEquals(ImageLeaseStore.transitionDigest(target))
        ) {
            LeaseResolved(updated)
        } else {
            rejected
        }

        // The entry still holds exactly the pending state the caller saw. Any other state is a
        // conflict.
        target -> {
            entries[ownerKey] = JournalEntry(updated, ImageLeaseStore.transitionDigest(target))
            writeJournal(entries)
            LeaseResolved(updated)
        }

        else -> rejected
    }
}
