/*
 * Adopts a provider body for a reserved lease after checking the descriptor token and timestamp.
 * It reads the journal, deletes the reserved blob from the image store and only then records the
 * adopted state. A replay whose state and evidence already match resolves without deleting again.
 */
package app.composer.image

internal suspend fun ImageLeaseStore.cacheWrite(
    context: LeaseHandle,
    key: ImageDescriptor,
    timestamp: Long,
    cacheWindow: ProviderBody,
    imageToken: ComposerImageRevision,
):
    BlobState {
    val rejected = LeaseConflict
    val reservation = context.reservation
    // Only reservations bound to a target may adopt.
    if (reservation.targetBinding == null) return rejected
    if (key.token != reservation.token) return rejected
    // The output timestamp must be a whole number of seconds, in milliseconds.
    if (timestamp < 1_000L || timestamp % 1_000L != 0L) return rejected

    val candidate = ProviderAdopted(
        reservation = reservation,
        descriptor = key,
        bodySha256 = cacheWindow.bodySha256,
        revision = imageToken,
        updatedAtMillis = timestamp,
    )

    val journal = readJournal()
    if (journal !is ReadyState) return journalFailure(journal)
    val current = journal.entries[reservation.ownerKey] ?: return LeaseNotFound
    val existing = current.state
    if (existing == candidate) {
        return if (current.transitionEvidence.contentEquals(ImageLeaseStore.transitionDigest(context))) {
            LeaseResolved(candidate)
        } else {
            rejected
        }
    }
    // Any state other than the exact handle the caller holds means the lease has moved on.
    if (existing != context) return rejected

    // If the delete fails, the journal is left unchanged, so the call can be retried.
    return when (imageStore.delete(reservation.token)) {
        is BlobDeleted -> {
            journal.entries[reservation.ownerKey] = JournalEntry(candidate, ImageLeaseStore.transitionDigest(context))
            writeJournal(journal.entries)
            LeaseResolved(candidate)
        }

        BlobDeleteFailed -> rejected
    }
}
