package app.composer.image

/**
 * Releases an owner lease only when the supplied token matches the released or the source entry.
 */
internal suspend fun releaseLeaseSuspend(
  store: ImageLeaseStore,
  ownerKey: LeaseOwnerKey,
  token: ComposerImageToken,
): BlobState {
  val journal = store.readJournal()
  if (journal !is ReadyState) return store.journalFailure(journal)
  val releasedOwnerKey = ImageOwnerKeys.releasedOwner(ownerKey, token)
  // A released entry under the key derived from owner and token takes precedence over the owner's
  // source entry.
  val targetKey = when (val released = journal.entries[releasedOwnerKey]) {
    null -> {
      // Without a released entry the source entry decides; its token must match.
      val source = journal.entries[ownerKey] ?: return LeaseNotFound
      if (source.state.store.token != token) return LeaseConflict
      ownerKey
    }

    else -> {
      // Both the exact source owner and the exact pending token must match the released entry.
      val pending = released.state as? OutgoingReleased
      // A released entry in any other state, or pending for another owner or token, is a conflict.
      if (
        pending == null ||
        pending.sourceOwnerKey != ownerKey ||
        pending.reservation.token != token
      ) {
        return LeaseConflict
      }
      releasedOwnerKey
    }
  }
  // Only the one entry that matched is finished.
  return store.reconcile(targetKey, journal.entries)
}
