package app.composer.image

import composer.PendingLease

// The steps of a blob-only release of a private composer image. Each runs inside the caller's
// runSafely (which holds the store lock), so none of them takes the lock itself.

/** Commits [state]'s private blob (reconciles its journal entry) and readies it for removal. */
internal suspend fun ImageLeaseStore.commitImage(state: StoreAccessor): BlobState =
    when (val committed = claimLeaseSuspend(this, state.store.ownerKey)) {
        is LeaseResolved -> {
            val current = committed.value as StoreAccessor
            LeaseResolved(
                PendingLease(
                    current,
                    conflict = current.takeIf { it.store.token != state.store.token },
                    rejection = current.takeIf { it !is BlobCommitted },
                ),
            )
        }
        is PrivateBlobMissing, is PrivateBlobCorrupt -> LeaseResolved(PendingLease(state, failure = committed))
        else -> committed
    }

/** Records that [pending]'s image is to be removed, with [proof] of how that was decided. */
internal fun ImageLeaseStore.confirmRemoval(pending: PendingLease, proof: RemovalProof): BlobState {
    val state = pending.state
    return transition(state, RemovalConfirmed(state.store, (state as? BlobCommitted)?.descriptor, proof))
}

/** Deletes the confirmed lease's private blob, then drops its journal entry. */
internal suspend fun ImageLeaseStore.releaseBlob(confirmed: RemovalConfirmed): BlobState {
    val journal = readJournal()
    if (journal !is ReadyState) return journalFailure(journal)
    val key = confirmed.store.ownerKey
    val entry = journal.entries[key] ?: return LeaseNotFound
    if (entry.state != confirmed) return LeaseConflict
    // The entry stays while the blob is still there, so the release can be repeated.
    return when (imageStore.delete(confirmed.store.token)) {
        is BlobDeleted -> {
            journal.entries.remove(key)
            writeJournal(journal.entries)
            LeaseResolved(confirmed)
        }
        BlobDeleteFailed -> IgnoredOutcome
    }
}
