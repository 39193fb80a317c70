/*
 * Records that an outgoing transfer has finished. The proof must match the transfer plan, and the
 * journal entry then moves from the exact transferring state to transferred, storing a digest of
 * the prior state as evidence.
 */
package app.composer.image

internal suspend fun ImageLeaseStore.imageOwnerCheck(
    owner: OutgoingTransferring,
    recordKey: TransferProof,
): BlobState {
    val rejected = LeaseConflict
    if (!owner.plan.matchesProof(recordKey)) return rejected
    val reservation = owner.reservation
    val candidate = OutgoingTransferred(
        reservation = reservation,
        descriptor = owner.descriptor,
        proof = recordKey,
    )

    val journal = readJournal()
    if (journal !is ReadyState) return journalFailure(journal)
    val entries = journal.entries
    val current = entries[reservation.ownerKey] ?: return LeaseNotFound

    // An entry that is already transferred resolves only for the same proof and evidence digest,
    // so retries need no second write.
    return when (val existing = current.state) {
        is OutgoingTransferred -> if (
            existing == candidate &&
            current.transitionEvidence.contentEquals(ImageLeaseStore.transitionDigest(owner))
        ) {
            LeaseResolved(candidate)
        } else {
            rejected
        }

        // A write happens only when the stored state equals the caller's transferring state.
        owner -> {
            val next = JournalEntry(
                state = candidate,
                transitionEvidence = ImageLeaseStore.transitionDigest(owner),
            )
            entries[reservation.ownerKey] = next
            writeJournal(entries)
            LeaseResolved(candidate)
        }

        else -> rejected
    }
}
