package app.composer.image

// Collects up to 64 lease states whose owner key sorts after the given one
internal suspend fun ImageLeaseStore.collectPage(
    afterOwnerKey: LeaseOwnerKey?
): BlobState = runner {
    when (val current = readJournal()) {
        is ReadyState -> {
            // Released records are excluded. Keys are fixed-length lowercase hex, so string order
            // equals numeric order.
            val ordered = current.entries.values
                .filterNot { it.state is OutgoingReleased }
                .sortedBy { it.state.store.ownerKey.value }
            // Skips keys up to and including the cursor, so the previous page's last record is not
            // repeated.
            val remaining = ordered
                .dropWhile { record ->
                    afterOwnerKey != null &&
                            record.state.store.ownerKey.value <= afterOwnerKey.value
                }
            // A page holds at most 64 states.
            val taken = remaining.take(64)
            val page = taken.map(JournalEntry::state)
            // A cursor is only returned when more records follow this page
            val cursor = if (remaining.size > taken.size) {
                taken.last().state.store.ownerKey
            } else {
                null
            }
            LeaseResolved(ImportLeasePage(page, cursor))
        }
        // A journal that is not ready is reported as its failure.
        else -> journalFailure(current)
    }
}
