package app.composer.image

// Applies a transfer or a removal confirmation to the lease records
internal suspend fun ImageLeaseStore.cleanupLease(
    change: StoreAccessor
): LeaseTransitionOutcome = runner {
    when (val current = getOrInitialize()) {
        is ImageLeaseStoreAccessRecord.Ready -> {
            when (change) {
                is OutgoingTransferred -> transition(change, current.records)
                is RemovalConfirmed -> {
                    val key = change.store.ownerKey
                    val oldRecord = current.records[key]
                    // With no record, a repeated confirmation succeeds as long as no other record
                    // holds the token.
                    if (oldRecord == null) {
                        // Another record still holding the same token is a conflict
                        for (record in current.records.values) {
                            if (record.state.store.token == change.store.token) {
                                return@runner ConflictOutcome
                            }
                        }
                        PageResult(Unit)
                    } else {
                        // The record must equal the confirmation exactly before any image is
                        // removed.
                        if (oldRecord.state != change) return@runner ConflictOutcome
                        val token = change.store.token
                        // The image is removed first. If nothing was deleted, the record stays so
                        // the confirmation can be repeated.
                        val imageResult = imageStore.remove(token)
                        when (imageResult) {
                            is ImageDeletedRecord -> {
                                // The record is dropped and persisted only after the image
                                // deletion succeeded.
                                current.records.remove(key)
                                put(current.records)
                                PageResult(Unit)
                            }
                            ImageNothingRecord -> IgnoredOutcome
                        }
                    }
                }
                else -> ConflictOutcome
            }
        }
        else -> {
            // Keeps the non-ready store state for the caller before reporting NoStoreOutcome.
            failure = current
            NoStoreOutcome
        }
    }
}
