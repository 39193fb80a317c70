package app.composer.image

/**
 * Resolves the owner's current lease from the loaded journal.
 */
internal suspend fun claimLeaseSuspend(
  store: ImageLeaseStore,
  ownerKey: LeaseOwnerKey,
): BlobState {
  val journal = store.readJournal()
  // A journal that is not loaded is reported to the store, and no lease is claimed.
  if (journal !is ReadyState) return store.journalFailure(journal)
  return store.reconcile(ownerKey, journal.entries)
}
