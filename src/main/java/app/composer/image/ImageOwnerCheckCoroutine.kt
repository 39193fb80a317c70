package app.composer.image

private suspend fun ImageLeaseStore.imageOwnerCheck(
    owner: OutgoingTransferring,
    recordKey: TransferProof,
): CompanionOutcome {
    val rejected = ConflictOutcome
    // The proof is checked against the plan before the journal is read, so a mismatch never
    // touches storage.
    if (!owner.plan.matchesProof(recordKey)) return rejected
    val reservation = owner.reservation
    val candidate = OutgoingTransferred(
        reservation = reservation,
        descriptor = owner.descriptor,
        recordKey = recordKey,
    )

    val journal = readJournal()
    if (journal !is LoadedJournal) {
        onJournalUnavailable(journal)
        return JournalUnavailableOutcome
    }
    val entries = journal.entries
    val current = entries[reservation.ownerKey] ?: return AbsentOutcome

    // A replay succeeds only for the identical transferred state recorded with this owner's lease
    // digest.
    return when (val existing = current.state) {
        is OutgoingTransferred -> if (
            existing == candidate &&
            current.transitionEvidence.contentEquals(owner.leaseDigest())
        ) {
            PageResult(candidate)
        } else {
            rejected
        }

        // Only the exact transferring state advances. The new entry keeps the digest of the lease
        // it replaced as evidence.
        owner -> {
            val next = JournalEntry(
                state = candidate,
                transitionEvidence = owner.leaseDigest(),
            )
            entries[reservation.ownerKey] = next
            writeJournal(entries)
            PageResult(candidate)
        }

        else -> rejected
    }
}
