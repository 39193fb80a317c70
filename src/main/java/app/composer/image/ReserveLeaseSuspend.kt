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
): ComposerImageLeaseResult {
  val journal = store.readJournal()
  if (journal !is LoadedJournal) {
    store.onJournalUnavailable(journal)
    return StoreUnavailableOutcome
  }
  // An existing lease is reused only when both binding and fingerprint match; no new token is
  // drawn.
  return journal.entries[ownerKey]?.let { current ->
    if (
      current.state.store.targetBinding != targetBinding ||
      current.state.store.requestFingerprint != requestFingerprint
    ) return@let ConflictOutcome

    store.finishLease(ownerKey, journal.entries)
  } ?: run {
    val now = store.leaseTtl()
    // A non-positive value would fail the reservation's require, so it ends here as
    // IgnoredOutcome.
    if (now <= 0L || !store.pruneExpired(journal.entries, now)) {
      IgnoredOutcome
    } else if (journal.entries.size >= store.leaseLedger.maxEntries) {
      CapacityExceededLeases(journal.entries.size)
    } else {
      // Retry a bounded number of fresh random tokens before giving up.
      repeat(64) {
        // Keep this reservation cancellable between attempts.
        coroutineContext.ensureActive()
        // 16 random bytes give a 128-bit token.
        val bytes = ByteArray(16)
        RandomTokenGenerator.random.nextBytes(bytes)
        val token = ComposerImageToken(encodeTokenBytes(bytes))
        // Tokens already held by any journal entry are skipped without asking the image store.
        if (journal.entries.values.none { it.state.store.token == token }) {
          // Loaded or absent results move on to the next attempt; only BlobTokenFree reserves, and
          // a failed lookup stops.
          when (store.imageStore.inspect(token)) {
            is LPrivateBlobLoaded, AbsentResult -> Unit
            BlobTokenFree -> {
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
                phase = null,
              )
              val entriesToSave = journal.entries
              // The whole entry map, including the new entry, is written back.
              store.writeJournal(entriesToSave)
              return@run PageResult(handle)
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
