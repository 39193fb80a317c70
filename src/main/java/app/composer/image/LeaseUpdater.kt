package app.composer.image

// Releases the image of an adopted lease and removes it when the descriptor matches
internal suspend fun ImageLeaseStore.updateLease(
    change: ProviderAdopted
): BlobState = runner {
    when (val current = readJournal()) {
        is ReadyState -> {
            val target = change.store
            // No record to confirm
            val old = current.entries[target.ownerKey] ?: return@runner LeaseNotFound
            // The stored state must equal the change exactly. Otherwise this is a conflict and the
            // image store is not touched.
            if (old.state != change) {
                return@runner LeaseConflict
            } else {
                when (val record = imageStore.inspect(target.token)) {
                    // No image under the token: already released, success without calling delete.
                    BlobAbsent -> LeaseResolved(change)
                    is BlobFound -> {
                        // points to the same descriptor
                        if (record.record.second != change.descriptor) PrivateBlobCorrupt(change)
                        // attempt to delete immediately
                        else when (imageStore.delete(target.token)) {
                            is BlobDeleted -> LeaseResolved(change)
                            // not deleted
                            BlobDeleteFailed -> IgnoredOutcome
                        }
                    }
                    // An adopted record whose image is unreadable is reported as corrupt.
                    BlobCorrupt -> PrivateBlobCorrupt(change)
                    // A failed lookup leaves the record and image untouched.
                    BlobLookupFailed -> IgnoredOutcome
                }
            }
        }
        // A journal that is not ready is reported as its failure.
        else -> journalFailure(current)
    }
}
