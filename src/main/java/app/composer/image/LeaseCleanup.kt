/*
 * Cleanup changes are applied to the lease journal under the store mutex. Outgoing transfers are
 * handed to releaseOutgoing. A removal confirmation deletes the image by token, then drops the
 * record and rewrites the journal. Any other kind of change is a conflict.
 */
package app.composer.image

// Applies a transfer or a removal confirmation to the lease records
internal suspend fun ImageLeaseStore.cleanupLease(
    change: StoreAccessor
): BlobState = runner {
    when (val current = readJournal()) {
        is ReadyState -> {
            when (change) {
                is OutgoingTransferred -> releaseOutgoing(change, current.entries)
                is RemovalConfirmed -> {
                    val key = change.store.ownerKey
                    val oldRecord = current.entries[key]
                    // With no record, the removal counts as already done unless the same token
                    // still appears under another owner key.
                    if (oldRecord == null) {
                        // Another record still holding the same token is a conflict
                        for (record in current.entries.values) {
                            if (record.state.store.token == change.store.token) {
                                return@runner LeaseConflict
                            }
                        }
                        LeaseResolved(Unit)
                    } else {
                        // The stored state must equal the confirmation exactly before anything is
                        // deleted.
                        if (oldRecord.state != change) return@runner LeaseConflict
                        val token = change.store.token
                        val imageResult = imageStore.delete(token)
                        when (imageResult) {
                            is BlobDeleted -> {
                                // The record is dropped only after the image delete succeeded; a
                                // failed delete leaves both in place and is ignored.
                                current.entries.remove(key)
                                writeJournal(current.entries)
                                LeaseResolved(Unit)
                            }
                            BlobDeleteFailed -> IgnoredOutcome
                        }
                    }
                }
                else -> LeaseConflict
            }
        }
        // A journal that is not ready is reported as its failure.
        else -> journalFailure(current)
    }
}
