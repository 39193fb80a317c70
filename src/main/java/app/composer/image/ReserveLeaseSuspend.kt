package app.composer.image

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Returns the owner's existing lease when its binding and fingerprint match, otherwise reserves a
 * fresh token for the owner.
 */
internal suspend fun reserveLeaseSuspend(
  store: ImageLeaseStore,
  ownerKey: LeaseOwnerKey,
  targetBinding: ComposerImageLeaseTargetBinding,
  requestFingerprint: ComposerImageImportFingerprint?,
): BlobState {
  val journal = store.readJournal()
  if (journal !is ReadyState) return store.journalFailure(journal)
  // An existing lease is reused only when both binding and fingerprint match; no new token is
  // drawn.
  return journal.entries[ownerKey]?.let { current ->
    if (
      current.state.store.targetBinding != targetBinding ||
      current.state.store.requestFingerprint != requestFingerprint
    ) return@let LeaseConflict

    store.reconcile(ownerKey, journal.entries)
  } ?: run {
    val now = store.clock()
    // A non-positive value would fail the reservation's require, so it ends here as
    // IgnoredOutcome.
    if (now <= 0L || !store.pruneExpired(journal.entries, now)) {
      IgnoredOutcome
    } else if (journal.entries.size >= store.limits.maxLeases) {
      CapacityExceededLeases(journal.entries.size)
    } else {
      // Retry a bounded number of fresh random tokens before giving up.
      repeat(64) {
        // Keep this reservation cancellable between attempts.
        coroutineContext.ensureActive()
        // 16 random bytes give a 128-bit token.
        val bytes = ByteArray(16)
        TokenGenerator.random.nextBytes(bytes)
        val token = ComposerImageToken(HexUtils.bytesToHex(bytes))
        // Tokens already held by any journal entry are skipped without asking the image store.
        if (journal.entries.values.none { it.state.store.token == token }) {
          // Found or corrupt results move on to the next attempt; only BlobAbsent reserves, and
          // a failed lookup stops.
          when (store.imageStore.inspect(token)) {
            is BlobFound, BlobCorrupt -> Unit
            BlobAbsent -> {
              val reservation = ComposerImageLeaseReservation(
                ownerKey = ownerKey,
                token = token,
                reservedAtMillis = now,
                targetBinding = targetBinding,
                requestFingerprint = requestFingerprint,
              )
              val handle = LeaseHandle(reservation)
              journal.entries[ownerKey] = JournalEntry(
                state = handle,
                transitionEvidence = null,
              )
              val entriesToSave = journal.entries
              // The whole entry map, including the new entry, is written back.
              store.writeJournal(entriesToSave)
              return@run LeaseResolved(handle)
            }
            BlobLookupFailed -> return@run IgnoredOutcome
          }
        }
      }
      // Reached only after all 64 attempts produce a taken token.
      ExhaustedOutcome
    }
  }
}
