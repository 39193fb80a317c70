package app.composer.image

internal suspend fun ImageLeaseStore.leaseAcquire(
    bytes: ByteArray,
    request: LeaseHandle
): LeaseWriteOutcome = withLocked {
    // Copies the input so later changes the caller makes to bytes cannot alter what is written or
    // confirmed.
    val imageBytes = bytes.copyOf()
    when (val current = getOrInitialize()) {
        is ImageLeaseStoreAccessRecord.Ready -> {
            val reservation = request.store
            // An owner key with no record yields MissingLease, and nothing is written.
            val record = current.records[reservation.ownerKey] ?:
                return@withLocked MissingLease
            when (val state = record.state) {
                is BlobCommitted -> {
                    // The blob is already committed, so only the same reservation may confirm it.
                    // No second write is made.
                    if (state.store != reservation) {
                        LeaseMismatch
                    } else {
                        confirmTransition(state, imageBytes)
                    }
                }
                is LeaseHandle -> {
                    // The stored handle must equal the request exactly. A different handle for the
                    // same owner key is a mismatch.
                    if (state != request) {
                        LeaseMismatch
                    } else {
                        when (val write = imageStore.acquire(reservation.token, imageBytes)) {
                            is PersistedImageWrite.Committed -> {
                                val committed = BlobCommitted(reservation, write.descriptor)
                                // The committed state replaces the handle and is persisted before
                                // Committed is returned.
                                current.records[reservation.ownerKey] =
                                    ImageLeaseRecord(committed, null)
                                put(current.records)
                                Committed(committed)
                            }
                            PersistedImageWrite.LeaseRejected -> DeniedOutcome
                            is PersistedImageWrite.ImageTooLarge -> {
                                SizeLimitExceededActualObserved(write.observedBytes, write.maxBytes)
                            }
                            PersistedImageWrite.ReservationConflict -> BusyOutcome
                            is PersistedImageWrite.StorageQuotaReached -> {
                                CapacityExceededBytesObserved(
                                    write.current,
                                    write.additional,
                                    write.reclaim
                                )
                            }
                            PersistedImageWrite.LeaseExpired -> ExpiredOutcome
                            // Reports the state held before the write attempt.
                            PersistedImageWrite.LeaseChanged -> ExistingRecordCorrupt(record.state)
                            PersistedImageWrite.ReservationExpired -> OtherOutcome
                        }
                    }
                }
                else -> {
                    LeaseMismatch
                }
            }
        }
        else -> StoreUnavailable
    }
}
