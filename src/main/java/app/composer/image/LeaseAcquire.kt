/*
 * Commits image bytes for a reserved lease while holding the store mutex. It reads the journal and
 * finds the record by the reservation's owner key. If the record still holds this exact handle, it
 * saves the bytes and swaps in a committed state. A record already committed for the same
 * reservation goes to confirmTransition instead. Each save failure maps to its own outcome without
 * touching the journal.
 */
package app.composer.image

internal suspend fun ImageLeaseStore.leaseAcquire(
    bytes: ByteArray,
    request: LeaseHandle
): LeaseWriteOutcome = withLocked {
    // The copy keeps later changes to the caller's array from altering what is saved.
    val imageBytes = bytes.copyOf()
    when (val current = readJournal()) {
        is ReadyState -> {
            val reservation = request.store
            val record = current.entries[reservation.ownerKey] ?:
                return@withLocked MissingLease
            when (val state = record.state) {
                is BlobCommitted -> {
                    // A committed record counts only if it was committed for this same
                    // reservation; otherwise the request is a mismatch.
                    if (state.store != reservation) {
                        LeaseMismatch
                    } else {
                        confirmTransition(state, imageBytes)
                    }
                }
                is LeaseHandle -> {
                    if (state != request) {
                        LeaseMismatch
                    } else {
                        when (val write = imageStore.saveImage(reservation.token, imageBytes)) {
                            is CommittedDescriptor -> {
                                val committed = BlobCommitted(reservation, write.descriptor)
                                current.entries[reservation.ownerKey] =
                                    JournalEntry(committed, null)
                                // The journal is written only after the image save succeeded, so a
                                // failed save leaves the pending record as it was.
                                writeJournal(current.entries)
                                Committed(committed)
                            }
                            LeaseDenied -> DeniedOutcome
                            is SizeLimitExceededActual -> {
                                SizeLimitExceededActualObserved(write.actualBytes, write.maximumBytes)
                            }
                            LeaseUndecodable -> UndecodableOutcome
                            is CapacityExceededRecords -> {
                                CapacityExceededRecordsObserved(
                                    write.currentRecords,
                                    write.currentBytes,
                                    write.requiredBytes
                                )
                            }
                            LeaseExpired -> ExpiredOutcome
                            LeaseUnchanged -> ExistingRecordCorrupt(record.state)
                            // LeaseOther: the write failed.
                            else -> OtherOutcome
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
