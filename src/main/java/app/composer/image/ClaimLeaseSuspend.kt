package app.composer.image

/**
 * Resolves the owner's current lease from the loaded journal.
 */
internal suspend fun claimLeaseSuspend(
  store: ImageLeaseStore,
  ownerKey: LeaseOwnerKey,
): ComposerImageClaimLeaseResult {
  val journal = store.readJournal()
  // A journal that is not loaded is reported to the store, and no lease is claimed.
  if (journal !is LoadedJournal) {
    store.onJournalUnavailable(journal)
    return StoreUnavailableOutcome
  }
  return store.finishLease(ownerKey, journal.entries)
}
