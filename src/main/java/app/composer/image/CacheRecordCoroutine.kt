package app.composer.image

private fun ImageLeaseStore.cacheRecord(
    entry: ProviderAdopting,
    imageToken: ComposerImageRevision,
    timestamp: Long,
):
    CompanionOutcome {
    val plannedOutput = entry.plannedOutput
    // Truncates to whole seconds, e.g. 1_234_567 becomes 1_234_000.
    val expectedTimestamp = plannedOutput.updatedAtMillis / 1_000L * 1_000L
    // A planned time under one second truncates to 0 and fails the 1_000 floor, so it is always
    // rejected.
    if (
        imageToken.transactionId != plannedOutput.transactionId ||
        timestamp != expectedTimestamp ||
        timestamp < 1_000L
    ) {
        return ConflictOutcome
    }

    val replacement = ProviderAdopted(
        reservation = entry.reservation,
        descriptor = entry.descriptor,
        expectedBodySha256 = entry.body.bodySha256,
        outputRevision = imageToken,
        outputTimestampMillis = timestamp,
    )
    return compareAndSwap(entry, replacement)
}
