/*
 * Moves an adopting provider entry to adopted once the revision carries the planned transaction
 * and the planned time truncated to whole seconds; the write itself is left to transition.
 */
package app.composer.image

internal fun ImageLeaseStore.cacheRecord(
    entry: ProviderAdopting,
    imageToken: ComposerImageRevision,
    timestamp: Long,
):
    BlobState {
    val plannedOutput = entry.plannedOutput
    val expectedTimestamp = plannedOutput.updatedAtMillis / 1_000L * 1_000L
    if (
        imageToken.transactionId != plannedOutput.transactionId ||
        timestamp != expectedTimestamp ||
        timestamp < 1_000L
    ) {
        return LeaseConflict
    }

    val replacement = ProviderAdopted(
        reservation = entry.reservation,
        descriptor = entry.descriptor,
        bodySha256 = entry.body.bodySha256,
        revision = imageToken,
        updatedAtMillis = timestamp,
    )
    return transition(entry, replacement)
}
