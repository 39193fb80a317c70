package app.composer.image

// Releases the image of an adopted lease and removes it when the descriptor matches
internal suspend fun ImageLeaseStore.updateLease(
    change: ProviderAdopted
): LeaseTransitionOutcome = runner {
    when (val current = getOrInitialize()) {
        is ImageLeaseStoreAccessRecord.Ready -> {
            val target = change.store
            // No record to confirm
            val old = current.records[target.ownerKey] ?: return@runner AbsentOutcome
            // The stored state must equal the change exactly. Otherwise this is a conflict and the
            // image store is not touched.
            if (old.state != change) {
                return@runner ConflictOutcome
            } else {
                when (val record = imageStore.release(target.token)) {
                    // This release result returns the change as success without calling remove.
                    ImageReserveRecord -> PageResult(change)
                    is ImageIncomingRecord -> {
                        // points to the same descriptor
                        if (record.entry.descriptor != change.descriptor) BlobCorruptState(change)
                        // attempt to delete immediately
                        else when (imageStore.remove(target.token)) {
                            is ImageDeletedRecord -> PageResult(change)
                            // not deleted
                            ImageNothingRecord -> IgnoredOutcome
                        }
                    }
                    // An adopted record with no image behind it is reported as corrupt.
                    ImageMissingRecord -> BlobCorruptState(change)
                    // A skipped release leaves the record and image untouched.
                    ImageSkippedRecord -> IgnoredOutcome
                }
            }
        }
        else -> {
            // Keeps the non-ready store state for the caller before reporting NoStoreOutcome.
            failure = current
            NoStoreOutcome
        }
    }
}
