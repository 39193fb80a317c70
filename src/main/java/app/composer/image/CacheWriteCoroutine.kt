package app.composer.image

private suspend fun ImageLeaseStore.cacheWrite(
    context: LeaseHandle,
    key: ImageDescriptor,
    timestamp: Long,
    cacheWindow: ProviderBody,
    imageToken: ComposerImageRevision,
):
    CompanionOutcome {
    val rejected = ConflictOutcome
    val reservation = context.reservation
    if (reservation.privateBlob == null) return rejected
    if (key.imageToken != reservation.imageToken) return rejected
    // The output timestamp must be a whole number of seconds, in milliseconds.
    if (timestamp < 1_000L || timestamp % 1_000L != 0L) return rejected

    val candidate = ProviderAdopted(
        reservation = reservation,
        descriptor = key,
        expectedBodySha256 = cacheWindow.bodySha256,
        outputRevision = imageToken,
        outputTimestampMillis = timestamp,
    )

    val journal = readJournal()
    if (journal !is LoadedJournal) {
        onJournalUnavailable(journal)
        return JournalUnavailableOutcome
    }
    val current = journal.entries[reservation.ownerKey] ?: return AbsentOutcome
    val existing = current.state
    // A repeat of an already adopted write succeeds only if the stored evidence matches this
    // lease's digest. Another lease that reaches the same state is rejected.
    if (existing == candidate) {
        return if (current.transitionEvidence.contentEquals(context.leaseDigest())) {
            PageResult(candidate)
        } else {
            rejected
        }
    }
    // Anything other than this exact lease state means the entry has moved on.
    if (existing != context) return rejected

    // The journal is written only after the private blob is removed. A failed or rejected removal
    // leaves the entry untouched.
    return when (privateBlobs.remove(reservation.imageToken)) {
        BlobRemoved -> {
            journal.entries[reservation.ownerKey] = JournalEntry(candidate, context.leaseDigest())
            writeJournal(journal.entries)
            PageResult(candidate)
        }

        is BlobRemovalFailed,
        BlobRemovalRejected,
        -> rejected

        BlobStoreUnavailable -> BlobStoreUnavailableOutcome
    }
}
