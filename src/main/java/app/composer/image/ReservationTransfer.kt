/*
 * Moves a store state to a new owner key and target binding and records the move in the lease
 * journal. It rebuilds the same state class on a reservation copy and reads the journal. It then
 * either rewrites the entry in place when the owner is unchanged or re-files it under the new
 * owner, writing the journal back only when something changes. Repeating a move that already
 * happened returns LeaseResolved without a write.
 */
package app.composer.image

internal fun ImageLeaseStore.reservationTransfer(
  source: StoreAccessor,
  binding: LeaseTargetBinding,
  ownerKey: LeaseOwner,
): BlobState {
  // Released receipts never move, and a state already bound to a different binding cannot be
  // rebound; an unbound state may take any binding.
  if (source is OutgoingReleased || source.store.targetBinding?.let { it != binding } == true) {
    return LeaseConflict
  }
  val reserved = source.store.copy(ownerKey = ownerKey, targetBinding = binding)
  // Same state, moved onto the reservation for the new owner and binding.
  val next =
    when (source) {
      is LeaseHandle -> LeaseHandle(reserved)
      is BlobCommitted -> BlobCommitted(reserved, source.descriptor)
      is ProviderAdopting ->
        ProviderAdopting(
          reserved,
          source.descriptor,
          source.body,
          source.source,
          source.imageAuthority,
          source.plannedOutput,
        )
      is ProviderAdopted ->
        ProviderAdopted(
          reserved,
          source.descriptor,
          source.bodySha256,
          source.revision,
          source.updatedAtMillis,
        )
      is ProviderPending ->
        ProviderPending(
          reserved,
          source.descriptor,
          source.source,
          source.body,
          source.plannedOutput,
          source.pendingAdoptionBody,
          source.pendingAdoptionOutput,
          source.pendingAdoptionImageAuthority,
        )
      is RemovalConfirmed -> RemovalConfirmed(reserved, source.descriptor, source.proof)
      is OutgoingTransferring -> OutgoingTransferring(reserved, source.descriptor, source.plan)
      is OutgoingTransferred -> OutgoingTransferred(reserved, source.descriptor, source.proof)
      is OutgoingReleased -> throw IllegalStateException("Terminal outgoing receipt cannot transfer")
    }
  // Any journal that is not ready is reported as its failure.
  val state =
    when (val journal = readJournal()) {
      is ReadyState -> journal.entries
      else -> return journalFailure(journal)
    }
  val priorKey = source.store.ownerKey
  val entries = state
  val sourceEntry = entries[priorKey]
  // Same owner: only the binding changes, so the entry is replaced in place, and only while it
  // still holds exactly source.
  if (priorKey == ownerKey) {
    if (sourceEntry == null) return LeaseNotFound
    if (sourceEntry.state == next) return LeaseResolved(next)
    if (sourceEntry.state != source) return LeaseConflict
    entries[priorKey] = JournalEntry(next, sourceEntry.transitionEvidence?.copyOf())
    writeJournal(entries)
    return LeaseResolved(next)
  }
  val targetEntry = entries[ownerKey]
  // With no source entry, a target that already holds next means this move was done before; any
  // other target content is a conflict.
  if (sourceEntry == null) {
    return if (targetEntry?.state == next) {
      LeaseResolved(next)
    } else if (targetEntry != null) {
      LeaseConflict
    } else {
      LeaseNotFound
    }
  }
  // The stored source must still match and the new owner key must be free, so no existing entry is
  // overwritten.
  if (sourceEntry.state != source || targetEntry != null) return LeaseConflict
  entries.remove(priorKey)
  entries[ownerKey] = JournalEntry(next, sourceEntry.transitionEvidence?.copyOf())
  writeJournal(entries)
  return LeaseResolved(next)
}
