package app.composer.image

import composer.PendingLease

// The steps of a blob-only release of a private composer image (the screen's releaseComposerImage):
// commitImage, then confirmRemoval (blobCheck), then releaseBlob. Each runs inside the caller's
// runSafely, which holds the store lock, so none of them takes the lock itself.

/** Commits the removal of a reserved or committed private image: its lease moves to Removing. */
internal fun ImageLeaseStore.commitImage(state: StoreAccessor): BlobState =
    transition(state, RemovingState(state.store, (state as? BlobCommitted)?.descriptor))

/** Confirms the removal of [pending] with [proof] (a private-only removal is the CallbackIdentity). */
internal suspend fun ImageLeaseStore.confirmRemoval(pending: PendingLease, proof: RemovalProof): BlobState =
    blobCheck(pending, proof)

/**
 * Deletes the confirmed lease's private blob, then drops its journal entry (cleanupLease's step
 * for a confirmed removal, under the caller's lock).
 */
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
