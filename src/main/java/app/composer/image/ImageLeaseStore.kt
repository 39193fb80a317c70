/*
 * Keeps a durable journal of image-import leases, one entry per owner key, and reconciles each
 * entry with the blobs held by an injected LeaseReleaser. Public entry points run under a single
 * process-wide mutex on the IO dispatcher. They read the journal, act on one lease, and write the
 * whole journal back. Every write serialises all entries into fixed-layout records, appends a
 * SHA-256 of the body, replaces the file atomically and reads it back to compare. State changes
 * past the first two kinds store a SHA-256 of the state they replaced, so a repeated request can
 * be recognised and answered without writing again.
 */
package app.composer.image

import app.ui.AccentActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.composer.image.RemovalProof.CallbackIdentity
import app.composer.image.RemovalProof.RemovalUnknown
import app.util.CharUtils.hexValue as hexDigitValue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

internal class ImageLeaseStore(
	activity: AccentActivity,
	internal val imageStore: LeaseReleaser
) {
	/**
	 * Lives under the platform's no-backup files directory, so platform auto-backup does not copy
	 * the journal; the directory is created lazily by writeJournal.
	 */
	private val leaseDir = File(
		activity.applicationContext.noBackupFilesDir,
		"composer-image-import-leases"
	)
	private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
	internal val limits = ImageImportLeaseLimits()
	private val tokenGenerator = TokenGenerator
	/**
	 * Wall-clock source for release timestamps; releaseOutgoing refuses to proceed when it returns
	 * zero or a negative value.
	 */
	internal val clock: () -> Long = CurrentTimeMillisRef

	/**
	 * Reads the journal and reconciles the owner's entry against the image store; an unreadable or
	 * digest-failing journal yields JournalCorrupt instead.
	 */
	suspend fun claimLease(ownerKey: LeaseOwnerKey): BlobState = runSafely {
		when (val journal = readJournal()) {
			is ReadyState -> reconcile(ownerKey, journal.entries)
			else -> journalFailure(journal)
		}
	}

	/**
	 * Runs the shared reservation routine under the lock; any non-cancellation exception it throws
	 * becomes IgnoredOutcome.
	 */
	suspend fun reserve(
		ownerKey: LeaseOwnerKey,
		targetBinding: LeaseTargetBinding,
		requestFingerprint: ImageImportFingerprint?
	): BlobState = runSafely { reserveLeaseSuspend(this, ownerKey, targetBinding, requestFingerprint) }

	/**
	 * Delegates to claimLeaseSuspend under the same lock and error mapping as the other entry
	 * points.
	 */
	suspend fun lookupLease(ownerKey: LeaseOwnerKey): BlobState = runSafely { claimLeaseSuspend(this, ownerKey) }

	/**
	 * Delegates to releaseLeaseSuspend with the owner key and token, under the shared lock.
	 */
	suspend fun lookupLeaseFor(
		ownerKey: LeaseOwnerKey,
		token: ComposerImageToken
	): BlobState = runSafely { releaseLeaseSuspend(this, ownerKey, token) }

	/**
	 * Releases only a lease that is in OutgoingTransferred with the caller's token; every other
	 * state, or a token mismatch, is reported as LeaseConflict.
	 */
	suspend fun releaseLease(
		ownerKey: LeaseOwnerKey,
		token: ComposerImageToken
	): BlobState = runSafely {
		when (val journal = readJournal()) {
			is ReadyState -> {
				// The non-local return leaves the runSafely lambda, so LeaseNotFound is still
				// returned through runSafely's error handling.
				val state = journal.entries[ownerKey]?.state ?: return@runSafely LeaseNotFound
				if (state is OutgoingTransferred && state.store.token == token) {
					releaseOutgoing(state, journal.entries)
				} else {
					LeaseConflict
				}
			}
			else -> journalFailure(journal)
		}
	}

	/**
	 * Serialises every journal operation: it moves to the IO dispatcher and holds the companion
	 * mutex for the whole block. Cancellation is rethrown so coroutine cancellation still
	 * propagates. Any other exception, such as an IOException from writeJournal or a failed check,
	 * collapses to IgnoredOutcome. The mutex is not reentrant, so a block must not call runSafely
	 * or runCommitCheck again.
	 */
	suspend fun runSafely(
		block: suspend () -> BlobState
	): BlobState = try {
		withContext(ioDispatcher) { mutex.withLock { block() } }
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		IgnoredOutcome
	}

	/**
	 * Same locking and error mapping as runSafely, for blocks that produce a CommitCheck; failures
	 * become CommitCheckFailed.
	 */
	suspend fun runCommitCheck(
		block: suspend () -> CommitCheck
	): CommitCheck = try {
		withContext(ioDispatcher) { mutex.withLock { block() } }
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		CommitCheckFailed
	}

	/**
	 * The only journal state that is not ready is ReconcileJob, which callers see as
	 * JournalCorrupt. Passing a ready journal is a programming error.
	 */
	internal fun journalFailure(journal: StoreState): BlobState = when (journal) {
		ReconcileJob -> JournalCorrupt
		is ReadyState -> throw IllegalStateException("Ready journal is not a failure")
	}

	// Replaces the expected state with the next one, recording a digest of the expected state as evidence.
	internal fun transition(expected: LeaseState, next: LeaseState): BlobState {
		// Reads and writes the journal without taking the mutex itself, so it relies on its caller
		// already holding it.
		val journal = readJournal()
		if (journal !is ReadyState) return journalFailure(journal)
		val ownerKey = expected.store.ownerKey
		val entries = journal.entries
		val entry = entries[ownerKey] ?: return LeaseNotFound
		val current = entry.state
		// Replay case: the entry already holds next. It counts as success only if the stored
		// evidence is the digest of expected, proving that this exact transition produced it.
		// Otherwise it falls through to LeaseConflict.
		if (current == next) {
			val evidence = entry.transitionEvidence
			if (evidence != null && evidence.contentEquals(transitionDigest(expected))) {
				return LeaseResolved(next)
			}
		} else if (current == expected) {
			entries[ownerKey] = JournalEntry(next, transitionDigest(expected))
			writeJournal(entries)
			return LeaseResolved(next)
		}
		return LeaseConflict
	}

	/**
	 * Succeeds only when the store still has a blob for the token whose descriptor equals the
	 * committed one and whose recorded digest matches the given digest. An absent or corrupt blob
	 * means the commit is missing, not mismatched.
	 */
	private suspend fun verifyCommit(committed: BlobCommitted, digest: ByteArray): CommitCheck {
		return when (val lookup = imageStore.inspect(committed.store.token)) {
			is BlobFound -> {
				// The record's second component is compared with the journaled descriptor, and its
				// third component is the stored content digest.
				if (lookup.record.second == committed.descriptor) {
					val stored = lookup.record.third.copyOf()
					if (stored.contentEquals(digest)) {
						return CommitVerified(committed)
					}
				}
				CommitMismatch
			}
			BlobAbsent, BlobCorrupt -> CommitMissing(committed)
			BlobLookupFailed -> CommitCheckFailed
		}
	}

	// A lease already committed is confirmed by the same bytes: its blob must still hold them.
	internal suspend fun confirmTransition(committed: BlobCommitted, bytes: ByteArray): LeaseWriteOutcome =
		when (verifyCommit(committed, MessageDigest.getInstance("SHA-256").digest(bytes))) {
			is CommitVerified -> Committed(committed)
			// The blob exists but holds a different descriptor or different bytes than the caller
			// supplied.
			CommitMismatch -> LeaseMismatch
			is CommitMissing -> ExistingRecordCorrupt(committed)
			CommitCheckFailed -> OtherOutcome
		}

	// Deletes blobs of released leases older than the retention window; false when a deletion fails.
	internal suspend fun pruneExpired(
		entries: LinkedHashMap<LeaseOwnerKey, JournalEntry>,
		nowMillis: Long
	): Boolean {
		// The retention window is 604,800,000 ms, which is seven days. For example, nowMillis =
		// 1,000,000,000 gives a cutoff of 395,200,000, so a lease released at 300,000,000 is
		// pruned. Times at or below the window clamp the cutoff to 0.
		val cutoff = if (nowMillis > RELEASE_RETENTION_MILLIS) nowMillis - RELEASE_RETENTION_MILLIS else 0L
		val expired = entries.values.mapNotNull { entry ->
			(entry.state as? OutgoingReleased)?.takeIf { it.releasedAtMillis <= cutoff }
		}
		// Entries are removed from the caller's map one by one as deletions succeed, and the
		// journal is not written here. After a failed deletion, earlier removals have already been
		// applied to the map.
		for (released in expired) {
			when (imageStore.delete(released.store.token)) {
				is BlobDeleted -> entries.remove(released.store.ownerKey)
				BlobDeleteFailed -> return false
			}
		}
		return true
	}

	// Moves a transferred lease to its derived owner key once its blob has been deleted.
	internal suspend fun releaseOutgoing(
		state: OutgoingTransferred,
		entries: LinkedHashMap<LeaseOwnerKey, JournalEntry>
	): BlobState {
		// The released entry is stored under a second owner key derived from the owner key and the
		// token, so the original key becomes free.
		val reservation = state.store
		val ownerKey = reservation.ownerKey
		val releasedKey = ImageOwnerKeys.releasedOwner(ownerKey, reservation.token)
		// A derived key equal to the source key would make the entry overwrite itself, so that
		// case is refused.
		if (releasedKey == ownerKey) return LeaseConflict
		val released = entries[releasedKey]
		// An entry already at the derived key is accepted only as a replay of this same release.
		// Its reservation must match apart from the owner key, its source key and proof must
		// match, and its evidence must be the digest of this transferred state.
		if (released != null) {
			val previous = released.state as? OutgoingReleased
			if (previous != null) {
				val previousStore = previous.store
				if (previousStore == reservation.copy(ownerKey = previousStore.ownerKey) &&
					previous.sourceOwnerKey == reservation.ownerKey &&
					previous.proof == state.proof
				) {
					val evidence = released.transitionEvidence
					if (evidence != null && evidence.contentEquals(transitionDigest(state))) {
						return LeaseResolved(Unit)
					}
				}
			}
			return LeaseConflict
		}
		// The transferred state must still be exactly what the caller holds; a changed entry means
		// a concurrent transition won.
		val current = entries[ownerKey] ?: return LeaseNotFound
		if (current.state != state) return LeaseConflict
		val nowMillis = clock()
		// A zero or negative clock reading would produce a release time that readLease rejects
		// (stateMillis must be > 0), so nothing is attempted.
		if (nowMillis <= 0L) return IgnoredOutcome
		val next = OutgoingReleased(reservation.copy(ownerKey = releasedKey), ownerKey, state.proof, nowMillis)
		// The blob is deleted before the journal changes. A failed deletion leaves the journal
		// untouched, so the release can simply be retried.
		return when (imageStore.delete(reservation.token)) {
			is BlobDeleted -> {
				// The source entry is dropped and the released entry added in one journal write,
				// so the map never holds both.
				entries.remove(ownerKey)
				entries[releasedKey] = JournalEntry(next, transitionDigest(state))
				writeJournal(entries)
				LeaseResolved(Unit)
			}
			BlobDeleteFailed -> IgnoredOutcome
		}
	}

	// Compares the journaled lease with what the image store currently holds.
	internal suspend fun reconcile(
		ownerKey: LeaseOwnerKey,
		entries: LinkedHashMap<LeaseOwnerKey, JournalEntry>
	): BlobState {
		// Only the journaled state is trusted as the starting point; the store lookup decides
		// whether that state is still consistent.
		val entry = entries[ownerKey] ?: return LeaseNotFound
		val state = entry.state
		// The outcome depends on both the lookup result and the state kind. Released leases have
		// their blob deleted again. Outgoing states are accepted whatever the blob looks like,
		// short of a failed lookup. Other states need a blob whose descriptor matches, or its
		// absence where the state allows it.
		return when (val lookup = imageStore.inspect(state.store.token)) {
			is BlobFound -> when (state) {
				is OutgoingReleased -> confirmRelease(state)
				is OutgoingTransferring, is OutgoingTransferred -> LeaseResolved(state)
				else -> {
					val stored = lookup.record.second
					// A bare LeaseHandle whose blob now exists is promoted to BlobCommitted with
					// the stored descriptor. BlobCommitted carries no evidence, so none is
					// recorded.
					when (val current = entry.state) {
						is LeaseHandle -> {
							val committed = BlobCommitted(current.store, stored)
							entries[current.store.ownerKey] = JournalEntry(committed, null)
							writeJournal(entries)
							LeaseResolved(committed)
						}
						is BlobCommitted -> descriptorResult(current, current.descriptor, stored)
						is ProviderAdopting -> descriptorResult(current, current.descriptor, stored)
						is ProviderAdopted -> descriptorResult(current, current.descriptor, stored)
						is ProviderPending -> {
							// ProviderPending may have no descriptor. When a blob exists, a null
							// descriptor is treated as corrupt as well as a differing one.
							val descriptor = current.descriptor
							if (descriptor != null && descriptor == stored) LeaseResolved(current) else PrivateBlobCorrupt(current)
						}
						is RemovalConfirmed -> {
							val descriptor = current.descriptor
							if (descriptor != null && descriptor == stored) LeaseResolved(current) else PrivateBlobCorrupt(current)
						}
						is OutgoingTransferring -> descriptorResult(current, current.descriptor, stored)
						is OutgoingTransferred -> descriptorResult(current, current.descriptor, stored)
						is OutgoingReleased -> PrivateBlobCorrupt(current)
					}
				}
			}
			// A missing blob is normal for states that never had one or have handed it off. Only
			// states that depend on the private blob report PrivateBlobMissing.
			BlobAbsent -> when (state) {
				is LeaseHandle, is ProviderAdopted, is RemovalConfirmed,
				is OutgoingTransferring, is OutgoingTransferred, is OutgoingReleased -> LeaseResolved(state)
				is ProviderAdopting -> {
					// While adopting, the blob may be gone only when the image is taken from the
					// source provider revision.
					if (state.imageAuthority == ImageAuthority.SOURCE_PROVIDER_REVISION) {
						LeaseResolved(state)
					} else {
						PrivateBlobMissing(state)
					}
				}
				is ProviderPending -> {
					// A pending adoption needs the blob only when its pending authority is
					// PRIVATE_BLOB; a null authority is treated as not needing it.
					if (state.pendingAdoptionImageAuthority == ImageAuthority.PRIVATE_BLOB) {
						PrivateBlobMissing(state)
					} else {
						LeaseResolved(state)
					}
				}
				is BlobCommitted -> PrivateBlobMissing(state)
			}
			// A corrupt blob is deleted for released leases and ignored for outgoing ones; every
			// other state reports it as corrupt.
			BlobCorrupt -> when (state) {
				is OutgoingReleased -> confirmRelease(state)
				is OutgoingTransferring, is OutgoingTransferred -> LeaseResolved(state)
				else -> PrivateBlobCorrupt(state)
			}
			// An inconclusive lookup changes nothing and is reported as ignored, so the caller can
			// retry.
			BlobLookupFailed -> IgnoredOutcome
		}
	}

	/**
	 * Deleting again is how a release is confirmed when a blob is still present; success keeps the
	 * released state unchanged.
	 */
	suspend fun confirmRelease(state: OutgoingReleased): BlobState =
		when (imageStore.delete(state.store.token)) {
			is BlobDeleted -> LeaseResolved(state)
			BlobDeleteFailed -> IgnoredOutcome
		}

	/**
	 * With no lease directory or no journal file, the journal is empty and ready. A lease path
	 * that is not a directory throws, and runSafely maps that to IgnoredOutcome.
	 */
	fun readJournal(): StoreState {
		if (!leaseDir.exists()) return ReadyState(linkedMapOf())
		if (!leaseDir.isDirectory) throw IOException("Lease path is not a directory")
		val journal = File(leaseDir, JOURNAL_FILE)
		if (!journal.exists()) return ReadyState(linkedMapOf())
		return parseJournalFile(journal)
	}

	/**
	 * Any structural problem ends as ReconcileJob rather than an exception: wrong size, digest
	 * mismatch, truncated data, failed require checks, or a record rejected by readLease.
	 */
	private fun parseJournalFile(
		journal: File
	): StoreState {
		if (!journal.isFile) return ReconcileJob
		val size = journal.length()
		val minSize = (HEADER_BYTES + DIGEST_SIZE).toLong()
		// The upper bound allows maxLeases entries at the largest entry size plus a 4-byte length
		// prefix each, plus the 12-byte header and the 32-byte trailing digest. The lower bound of
		// 44 bytes is an empty journal.
		val maxSize = limits.maxLeases.toLong() * (MAX_ENTRY_BYTES + Int.SIZE_BYTES) + HEADER_BYTES + DIGEST_SIZE
		if (size !in minSize..maxSize) return ReconcileJob
		val bytes = journal.readBytes()
		// Guards against the file changing size between the length check and the read.
		if (bytes.size.toLong() != size || bytes.size < minSize) return ReconcileJob
		val bodyLength = bytes.size - DIGEST_SIZE
		val body = bytes.copyOfRange(0, bodyLength)
		val digest = bytes.copyOfRange(bodyLength, bytes.size)
		val expected = MessageDigest.getInstance("SHA-256").digest(body)
		// isEqual compares in time independent of where the arrays differ.
		if (!MessageDigest.isEqual(digest, expected)) return ReconcileJob
		// EOFException comes from a body shorter than its counts claim. IllegalArgumentException
		// from require, and any other RuntimeException, come from invalid field contents.
		return try {
			parseJournal(body)
		} catch (_: EOFException) {
			ReconcileJob
		} catch (_: RuntimeException) {
			ReconcileJob
		}
	}

	/**
	 * Layout: magic, version and entry count as big-endian ints, followed by that many
	 * length-prefixed entries.
	 */
	private fun parseJournal(bytes: ByteArray): StoreState =
		DataInputStream(ByteArrayInputStream(bytes)).use { input ->
			if (input.readInt() != JOURNAL_MAGIC) return ReconcileJob
			if (input.readInt() != JOURNAL_VERSION) return ReconcileJob
			val count = input.readInt()
			if (count < 0 || count > limits.maxLeases) return ReconcileJob
			val entries = linkedMapOf<LeaseOwnerKey, JournalEntry>()
			val tokens = hashSetOf<ComposerImageToken>()
			// The non-local return abandons the whole journal on the first bad entry, so a
			// partially parsed map is never returned.
			repeat(count) {
				if (!parseEntry(input, entries, tokens)) return ReconcileJob
			}
			// Trailing bytes after the declared entries make the journal invalid.
			if (input.read() != -1) return ReconcileJob
			ReadyState(entries)
		}

	/**
	 * Each entry is read into its own buffer so that readLease cannot run past its declared
	 * length, and leftover bytes inside the entry are rejected.
	 */
	private fun parseEntry(
		input: DataInputStream,
		entries: LinkedHashMap<LeaseOwnerKey, JournalEntry>,
		tokens: HashSet<ComposerImageToken>
	): Boolean {
		val entryLength = input.readInt()
		if (entryLength !in MIN_ENTRY_BYTES..MAX_ENTRY_BYTES) return false
		// available is exact for a byte-array stream, so an overstated length fails here before
		// any allocation.
		if (entryLength > input.available()) return false
		val entryBytes = ByteArray(entryLength).also { input.readFully(it) }
		val entry = DataInputStream(ByteArrayInputStream(entryBytes)).use {
			val parsed = readLease(it) ?: return false
			if (it.read() != -1) return false
			parsed
		}
		val reservation = entry.state.store
		// Duplicate owner keys or duplicate tokens make the journal invalid. The map is already
		// modified at that point, but the caller discards it.
		if (entries.put(reservation.ownerKey, entry) != null) return false
		return tokens.add(reservation.token)
	}

	/**
	 * Rewrites the whole journal from the given map. Throws IOException or IllegalStateException
	 * on any failure, and runSafely converts those to IgnoredOutcome. Exceeding maxLeases is
	 * refused before anything touches disk.
	 */
	fun writeJournal(entries: LinkedHashMap<LeaseOwnerKey, JournalEntry>) {
		if (entries.size > limits.maxLeases) {
			throw IOException("Lease capacity exceeded")
		}
		val directory = leaseDir
		if (directory.exists()) {
			if (!directory.isDirectory) throw IOException("Lease path is not a directory")
		} else if (!directory.mkdirs()) throw IOException("Could not create lease directory")
		// Leftover temporary files from an interrupted write are removed first; failing to remove
		// one aborts the write.
		clearTemporaryFiles(directory)
		val body = ByteArrayOutputStream(HEADER_BYTES).use { output ->
			DataOutputStream(output).use { data ->
				data.writeInt(JOURNAL_MAGIC)
				data.writeInt(JOURNAL_VERSION)
				data.writeInt(entries.size)
				// Sorting by key value makes the bytes independent of map order, so equal maps
				// produce identical files.
				for (item in entries.entries.sortedBy { it.key.value }) {
					check(item.key == item.value.state.store.ownerKey)
					val bytes = ByteArrayOutputStream().use { entry ->
						DataOutputStream(entry).use {
							val state = item.value.state
							it.writeLease(state)
							// The source owner key and the evidence follow the lease record inside
							// the entry but are not part of writeLease. They are therefore
							// excluded from transitionDigest.
							val sourceOwnerKey = (state as? OutgoingReleased)?.sourceOwnerKey
							it.writeBoolean(sourceOwnerKey != null)
							it.write(sourceOwnerKey?.toBytes() ?: ByteArray(KEY_BYTES))
							val evidence = item.value.transitionEvidence
							// Only states reached through a transition carry evidence.
							if (state is LeaseHandle || state is BlobCommitted) {
								check(evidence == null)
								it.writeBoolean(false)
								it.write(ByteArray(DIGEST_SIZE))
							} else {
								// Every other kind must carry a 32-byte digest, and readLease
								// rejects those kinds without one.
								check(evidence != null && evidence.size == DIGEST_SIZE)
								it.writeBoolean(true)
								it.write(evidence)
							}
						}
						entry.toByteArray()
					}
					// Worked size: the fixed fields come to 810 bytes. Each present body adds its
					// length, and two bodies of at most 32,768 bytes give the 66,346-byte maximum.
					check(bytes.size in MIN_ENTRY_BYTES..MAX_ENTRY_BYTES)
					data.writeInt(bytes.size)
					data.write(bytes)
				}
			}
			output.toByteArray()
		}
		// The digest of the body is appended as the file's last 32 bytes, which parseJournalFile
		// checks before parsing.
		val digest = MessageDigest.getInstance("SHA-256").digest(body)
		val journal = ByteArray(body.size + digest.size)
		System.arraycopy(body, 0, journal, 0, body.size)
		System.arraycopy(digest, 0, journal, body.size, digest.size)
		// A unique temporary name in the same directory lets the move below be an atomic rename.
		val temporary = File(directory, ".$JOURNAL_FILE-${UUID.randomUUID()}.tmp")
		try {
			FileOutputStream(temporary).use { output ->
				output.write(journal)
				output.flush()
				// The data is forced to storage before the rename, so a crash cannot leave the new
				// name pointing at unwritten data.
				output.fd.sync()
			}
			// Guards against a short write that did not throw.
			if (temporary.length() != journal.size.toLong()) {
				throw IOException("Lease journal length mismatch")
			}
			// Atomic replace means readers see either the old journal or the new one, never a mix.
			Files.move(
				temporary.toPath(), File(directory, JOURNAL_FILE).toPath(),
				StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
			)
			// Reading back through the normal parser proves the new file parses, passes its digest
			// check and holds exactly the intended states and evidence.
			val readBack = readJournal() as? ReadyState
			if (readBack == null || !sameLeases(entries, readBack.entries)) {
				throw IOException("Lease journal readback mismatch")
			}
		} finally {
			// After a successful move the temporary file no longer exists, so this only cleans up
			// after a failure.
			if (temporary.exists() && !temporary.delete()) {
				throw IOException("Could not clean lease transaction file")
			}
		}
	}

	/**
	 * Deletes every child ending in ".tmp", which includes files left by writes that never
	 * completed.
	 */
	private fun clearTemporaryFiles(directory: File) {
		for (child in directory.listFiles() ?: throw IOException("Could not list lease directory")) {
			if (!child.name.endsWith(".tmp")) continue
			if (!child.delete()) throw IOException("Could not clean lease transaction file")
		}
	}

	companion object {
		private const val JOURNAL_FILE = "leases.journal"
		private const val JOURNAL_MAGIC = 0x4A4D4C53
		/**
		 * Stored in the header and required to match exactly when reading, so files with another
		 * version become ReconcileJob.
		 */
		private const val JOURNAL_VERSION = 9
		private const val HEADER_BYTES = 12
		private const val DIGEST_SIZE = 32
		private const val KEY_BYTES = 16
		/**
		 * Sum of all fixed-width fields: 760 bytes from writeLease, with both bodies absent at a
		 * 4-byte length each, plus 50 bytes of source-owner and evidence fields.
		 */
		private const val MIN_ENTRY_BYTES = 810
		/**
		 * MIN_ENTRY_BYTES plus two bodies of MAX_RECORD_BYTES each: 810 + 65,536.
		 */
		private const val MAX_ENTRY_BYTES = 66346
		/**
		 * Fixed width of every transaction field, zero-padded after the id bytes.
		 */
		private const val TRANSACTION_STORAGE = 128
		/**
		 * Upper bound for each stored provider body, enforced when reading.
		 */
		private const val MAX_RECORD_BYTES = 32 * 1024
		private const val RELEASE_RETENTION_MILLIS = 604_800_000L

		private const val LEASE = 1
		private const val BLOB_COMMITTED = 2
		private const val PROVIDER_ADOPTING = 3
		private const val PROVIDER_ADOPTED = 4
		private const val PROVIDER_PENDING = 5
		private const val REMOVAL_CONFIRMED = 6
		private const val OUTGOING_TRANSFERRED = 7
		private const val OUTGOING_TRANSFERRING = 8
		private const val OUTGOING_RELEASED = 9
		private const val CALLBACK_IDENTITY = 1
		private const val REMOVAL_UNKNOWN = 2
		private const val DESTRUCTIVE_PLAN = 3
		private const val SUPERSEDING_ACK = 4

		/**
		 * Held in the companion, so it is shared by all instances of this class in the process and
		 * serialises all access to the journal file.
		 */
		val mutex = Mutex()

		// Domain prefix for the digests that prove a state transition.
		val TRANSITION_DOMAIN: ByteArray =
			"ExampleChat/composer-image-lease-transition/v9"
				.toByteArray(Charsets.UTF_8)

		/**
		 * Compares states with equals and evidence by content, since arrays use identity equality.
		 * An evidence value present on one side only is a mismatch. The elvis return leaves
		 * sameLeases itself, because all is inline.
		 */
		private fun sameLeases(
			expected: Map<LeaseOwnerKey, JournalEntry>,
			actual: Map<LeaseOwnerKey, JournalEntry>
		): Boolean = expected.keys == actual.keys && expected.all { current ->
			actual[current.key]?.let { candidate ->
				current.value.state == candidate.state &&
					when {
						candidate.transitionEvidence == null -> {
							current.value.transitionEvidence == null
						}
						current.value.transitionEvidence == null -> false
						else -> current.value.transitionEvidence.contentEquals(
							candidate.transitionEvidence
						)
					}
			} ?: return false
		}

		/**
		 * Nullable descriptors count as equal only when both are null or both are equal.
		 */
		private fun descriptorResult(
			state: LeaseState,
			stored: ImageDescriptor?,
			actual: ImageDescriptor?
		): BlobState = if (stored == actual) LeaseResolved(state) else PrivateBlobCorrupt(state)

		/**
		 * Hashes the domain prefix followed by the state's writeLease bytes. The digest therefore
		 * covers the reservation and every state field, but not the entry's source owner key or
		 * evidence.
		 */
		internal fun transitionDigest(state: LeaseState): ByteArray {
			val output = ByteArrayOutputStream()
			DataOutputStream(output).use {
				it.write(TRANSITION_DOMAIN)
				it.writeLease(state)
			}
			return MessageDigest.getInstance("SHA-256").digest(output.toByteArray())
		}

		/**
		 * Turns the 64-character hex digest into 32 bytes, two characters per byte with the first
		 * as the high nibble. For example, "a3" becomes 0xA3.
		 */
		private fun digestBytes(digest: ContentDigest): ByteArray {
			val bytes = ByteArray(DIGEST_SIZE)
			for (index in 0 until DIGEST_SIZE) {
				val high = hexDigitValue(digest.hex[index * 2])
				bytes[index] = (hexDigitValue(digest.hex[index * 2 + 1]) or (high shl 4)).toByte()
			}
			return bytes
		}

		/**
		 * Every field is written whether or not it is present. Absent values become a zero
		 * presence flag plus zero-filled storage, so only the two body fields change an entry's
		 * length.
		 */
		private fun DataOutputStream.writeLease(entry: LeaseState) {
			write(entry.store.ownerKey.toBytes())
			write(entry.store.token.toBytes())
			writeLong(entry.store.reservedAtMillis)
			val target = entry.store.targetBinding
			writeBoolean(target != null)
			writeLong(target?.threadId ?: 0L)
			write(
				if (target != null) HexUtils.hexToBytes(KEY_BYTES, target.recipientsFingerprint.value)
				else ByteArray(KEY_BYTES)
			)
			val request = entry.store.requestFingerprint
			writeBoolean(request != null)
			write(request?.bytes?.copyOf() ?: ByteArray(KEY_BYTES))
			// The kind byte is what readLease dispatches on, so these numbers must stay consistent
			// with the reader.
			val kind = when (entry) {
				is LeaseHandle -> LEASE
				is BlobCommitted -> BLOB_COMMITTED
				is ProviderAdopting -> PROVIDER_ADOPTING
				is ProviderAdopted -> PROVIDER_ADOPTED
				is ProviderPending -> PROVIDER_PENDING
				is RemovalConfirmed -> REMOVAL_CONFIRMED
				is OutgoingTransferring -> OUTGOING_TRANSFERRING
				is OutgoingTransferred -> OUTGOING_TRANSFERRED
				is OutgoingReleased -> OUTGOING_RELEASED
			}
			writeByte(kind)
			// Each state fills only the fields readLease expects for its kind. Any field left out
			// is written with the WireFields defaults, and readLease checks those against its
			// expected absent values.
			val fields = when (entry) {
				is LeaseHandle -> WireFields()
				is BlobCommitted -> WireFields(descriptor = entry.descriptor)
				is ProviderAdopting -> WireFields(
					descriptor = entry.descriptor, bodySha256 = entry.body.bodySha256,
					body = entry.body, source = entry.source,
					output = entry.plannedOutput, imageAuthority = entry.imageAuthority
				)
				is ProviderAdopted -> WireFields(
					descriptor = entry.descriptor, bodySha256 = entry.bodySha256,
					revision = entry.revision, updatedAtMillis = entry.updatedAtMillis
				)
				is ProviderPending -> WireFields(
					descriptor = entry.descriptor, bodySha256 = entry.body?.bodySha256,
					body = entry.body, exactBody = entry.pendingAdoptionBody,
					source = entry.source, output = entry.plannedOutput,
					output2 = entry.pendingAdoptionOutput, imageAuthority = entry.pendingAdoptionImageAuthority
				)
				is RemovalConfirmed -> {
					// The removal proof is encoded as a kind number. Only MetadataIssue also
					// contributes a revision, a body digest and a timestamp.
					val removal = entry.proof
					val issue = removal as? MetadataIssue
					WireFields(
						descriptor = entry.descriptor, bodySha256 = issue?.record?.bodySha256,
						revision = issue?.record?.revision, kind = when (removal) {
							CallbackIdentity -> CALLBACK_IDENTITY
							RemovalUnknown -> REMOVAL_UNKNOWN
							is MetadataIssue -> when (removal.mode) {
								CallbackResult.PLANNED -> DESTRUCTIVE_PLAN
								CallbackResult.SUPERSEDING -> SUPERSEDING_ACK
							}
						}, updatedAtMillis = issue?.record?.updatedAtMillis ?: 0L
					)
				}
				is OutgoingTransferring -> {
					// The plan's fingerprint is not written; readLease rebuilds it from the
					// descriptor.
					val plan = entry.plan
					val bodySha256 = plan.body.bodySha256
					WireFields(
						descriptor = entry.descriptor, bodySha256 = bodySha256,
						body = plan.body, revision = plan.sourceRevision,
						transferProof = TransferProof(
							plan.operationToken, plan.manifestDigest, plan.sourceRevision,
							plan.sourceUpdatedAtMillis, bodySha256,
							plan.selectedSubscriptionId, plan.promotedAtMillis
						),
						selectedSubscriptionId = plan.selectedSubscriptionId,
						promotedAtMillis = plan.promotedAtMillis,
						sourceUpdatedAtMillis = plan.sourceUpdatedAtMillis
					)
				}
				is OutgoingTransferred -> WireFields(
					descriptor = entry.descriptor, bodySha256 = entry.proof.bodySha256,
					revision = entry.proof.sourceRevision, transferProof = entry.proof,
					selectedSubscriptionId = entry.proof.selectedSubscriptionId,
					promotedAtMillis = entry.proof.promotedAtMillis,
					sourceUpdatedAtMillis = entry.proof.sourceUpdatedAtMillis
				)
				is OutgoingReleased -> WireFields(
					bodySha256 = entry.proof.bodySha256,
					revision = entry.proof.sourceRevision,
					transferProof = entry.proof,
					selectedSubscriptionId = entry.proof.selectedSubscriptionId,
					promotedAtMillis = entry.proof.promotedAtMillis,
					sourceUpdatedAtMillis = entry.proof.sourceUpdatedAtMillis,
					updatedAtMillis = entry.releasedAtMillis
				)
			}
			// Descriptor block: a flag, then creation time, length, SHA-256, width and height.
			val descriptor = fields.descriptor
			writeBoolean(descriptor != null)
			writeLong(descriptor?.createdAtMillis ?: 0L)
			writeInt(descriptor?.lengthBytes ?: 0)
			write(if (descriptor != null) digestBytes(descriptor.sha256) else ByteArray(DIGEST_SIZE))
			writeInt(descriptor?.width ?: 0)
			writeInt(descriptor?.height ?: 0)
			val bodySha256 = fields.bodySha256
			writeBoolean(bodySha256 != null)
			write(if (bodySha256 != null) HexUtils.hexToBytes(DIGEST_SIZE, bodySha256.hex) else ByteArray(DIGEST_SIZE))
			writeExactBody(fields.body)
			writeExactBody(fields.exactBody)
			// Source kinds: 0 for none, 1 for StagingRoute, 2 for PresentRecord. Only
			// PresentRecord contributes the digest, revision and fingerprint fields below.
			val sourceKind = when (fields.source) {
				null -> 0
				StagingRoute -> 1
				is PresentRecord -> 2
			}
			writeByte(sourceKind)
			val source = fields.source as? PresentRecord
			val sourceDigest = source?.bodySha256
			writeBoolean(sourceDigest != null)
			write(if (sourceDigest != null) HexUtils.hexToBytes(DIGEST_SIZE, sourceDigest.hex) else ByteArray(DIGEST_SIZE))
			// A present source's revision takes precedence over the state's own revision, so both
			// share a single stored slot.
			val revision = source?.revision ?: fields.revision
			writeBoolean(revision != null)
			writeLong(revision?.messageId ?: 0L)
			writeTransaction(revision?.transactionId)
			val imageFingerprint = source?.imageFingerprint
			writeBoolean(imageFingerprint != null)
			writeInt(imageFingerprint?.lengthBytes ?: 0)
			write(if (imageFingerprint != null) digestBytes(imageFingerprint.sha256) else ByteArray(DIGEST_SIZE))
			writeInt(imageFingerprint?.width ?: 0)
			writeInt(imageFingerprint?.height ?: 0)
			writeBoolean(fields.output != null)
			writeTransaction(fields.output?.transactionId)
			writeLong(fields.output?.updatedAtMillis ?: 0L)
			writeBoolean(fields.output2 != null)
			writeTransaction(fields.output2?.transactionId)
			writeLong(fields.output2?.updatedAtMillis ?: 0L)
			// Authority encoding: 0 for none, 1 for PRIVATE_BLOB, 2 for SOURCE_PROVIDER_REVISION.
			val transferAuthority = when (fields.imageAuthority) {
				null -> 0
				ImageAuthority.PRIVATE_BLOB -> 1
				ImageAuthority.SOURCE_PROVIDER_REVISION -> 2
			}
			writeByte(transferAuthority)
			val transferProof = fields.transferProof
			writeBoolean(transferProof != null)
			write(
				if (transferProof != null) HexUtils.hexToBytes(KEY_BYTES, transferProof.operationToken.value)
				else ByteArray(KEY_BYTES)
			)
			write(transferProof?.manifestDigest?.digestBytes?.copyOf() ?: ByteArray(DIGEST_SIZE))
			// Field order from here is: subscription id, promoted time, source-record update time,
			// source update time, removal kind, state time. It must match the sequence of reads in
			// readLease.
			writeInt(fields.selectedSubscriptionId)
			writeLong(fields.promotedAtMillis)
			writeLong(source?.updatedAtMillis ?: 0L)
			writeLong(fields.sourceUpdatedAtMillis)
			writeByte(fields.kind)
			writeLong(fields.updatedAtMillis)
		}

		// Returns null for records that are well formed but describe no valid lease state.
		private fun readLease(input: DataInputStream): JournalEntry? {
			// All fields are read first and validated together afterwards. A malformed flag or
			// nonzero padding throws through require, which the journal parser turns into
			// ReconcileJob.
			val ownerBytes = input.readExactly(KEY_BYTES)
			val tokenBytes = input.readExactly(KEY_BYTES)
			val reservedAtMillis = input.readLong()
			val targetPresence = input.readUnsignedByte()
			require(targetPresence in 0 until 2) { "Invalid target presence" }
			val threadId = input.readLong()
			val recipientsBytes = input.readExactly(KEY_BYTES)
			val targetBinding = if (targetPresence == 0) {
				require(threadId == 0L && recipientsBytes.all { it == 0.toByte() }) { "Nonzero absent target" }
				null
			} else {
				LeaseTargetBinding(threadId, ComposerImageRecipientSetFingerprint(HexUtils.bytesToHex(recipientsBytes)))
			}
			val fingerprintPresence = input.readUnsignedByte()
			require(fingerprintPresence in 0 until 2) { "Invalid fingerprint presence" }
			val fingerprintBytes = input.readExactly(KEY_BYTES)
			val requestFingerprint = if (fingerprintPresence == 0) {
				require(fingerprintBytes.all { it == 0.toByte() }) { "Nonzero absent fingerprint" }
				null
			} else {
				ImageImportFingerprint(fingerprintBytes.copyOf(KEY_BYTES))
			}
			val token = ComposerImageToken(HexUtils.bytesToHex(tokenBytes))
			val reservation = LeaseReservation(
				LeaseOwnerKey(HexUtils.bytesToHex(ownerBytes)), token, reservedAtMillis,
				targetBinding, requestFingerprint
			)
			// The kind is read here but checked only at the end, after every field has been
			// consumed.
			val kind = input.readUnsignedByte()
			val descriptorPresence = input.readUnsignedByte()
			require(descriptorPresence in 0 until 2) { "Invalid descriptor presence" }
			val createdAtMillis = input.readLong()
			val lengthBytes = input.readInt()
			val shaBytes = input.readExactly(DIGEST_SIZE)
			val width = input.readInt()
			val height = input.readInt()
			val descriptor = if (descriptorPresence == 0) {
				require(
					createdAtMillis == 0L && lengthBytes == 0 && shaBytes.all { it == 0.toByte() } &&
						width == 0 && height == 0
				) { "Nonzero absent descriptor" }
				null
			} else {
				ImageDescriptor(token, createdAtMillis, lengthBytes, ContentDigest(HexUtils.bytesToHex(shaBytes)), width, height)
			}
			// The value properties unwrap the nullable results returned by the field readers.
			val bodySha256 = input.readBodyDigest().value
			val body = input.readExactBody().value
			val exactBody = input.readExactBody().value
			val sourceKind = input.readUnsignedByte()
			// Returns null, rather than throwing, for an unknown source kind.
			if (sourceKind !in 0 until 3) return null
			val sourceDigest = input.readBodyDigest().value
			val revisionPresence = input.readUnsignedByte()
			require(revisionPresence in 0 until 2) { "Invalid revision presence" }
			val messageId = input.readLong()
			val revisionTransaction = input.readTransaction()
			val revision = if (revisionPresence == 0) {
				require(messageId == 0L && revisionTransaction == null) { "Nonzero absent revision" }
				null
			} else {
				requireNotNull(revisionTransaction) { "Missing revision transaction" }
				ComposerImageRevision(messageId, revisionTransaction)
			}
			val fingerprintLayoutPresence = input.readUnsignedByte()
			require(fingerprintLayoutPresence in 0 until 2) { "Invalid image fingerprint presence" }
			val imageLength = input.readInt()
			val imageShaBytes = input.readExactly(DIGEST_SIZE)
			val imageWidth = input.readInt()
			val imageHeight = input.readInt()
			val imageFingerprint = if (fingerprintLayoutPresence == 0) {
				require(
					imageLength == 0 && imageShaBytes.all { it == 0.toByte() } &&
						imageWidth == 0 && imageHeight == 0
				) { "Nonzero absent image fingerprint" }
				null
			} else {
				ComposerImageFingerprint(imageLength, ContentDigest(HexUtils.bytesToHex(imageShaBytes)), imageWidth, imageHeight)
			}
			// Planned output and final output share one layout; the second corresponds to the
			// pending-adoption output when written.
			val plannedOutput = input.readOutput().value
			val finalOutput = input.readOutput().value
			val imageAuthority = when (input.readUnsignedByte()) {
				0 -> null
				1 -> ImageAuthority.PRIVATE_BLOB
				2 -> ImageAuthority.SOURCE_PROVIDER_REVISION
				else -> return null
			}
			val proofPresence = input.readUnsignedByte()
			require(proofPresence in 0 until 2) { "Invalid outgoing proof presence" }
			val operationBytes = input.readExactly(KEY_BYTES)
			val manifestBytes = input.readExactly(DIGEST_SIZE)
			val outgoingProof = if (proofPresence == 0) {
				require(
					operationBytes.all { it == 0.toByte() } && manifestBytes.all { it == 0.toByte() }
				) { "Nonzero absent outgoing proof" }
				null
			} else {
				OutgoingProofFields(OperationToken(HexUtils.bytesToHex(operationBytes)), ManifestDigest(manifestBytes))
			}
			val selectedSubscriptionId = input.readInt()
			val promotedAtMillis = input.readLong()
			val sourceRecordUpdatedAtMillis = input.readLong()
			val sourceUpdatedAtMillis = input.readLong()
			// Removal kinds 1 to 4 are the RemovalConfirmed proof encodings, and 0 means none.
			val removalKind = input.readUnsignedByte()
			if (removalKind !in 0 until 5) return null
			val stateMillis = input.readLong()
			val ownerKeyPresence = input.readUnsignedByte()
			require(ownerKeyPresence in 0 until 2) { "Invalid owner-key presence" }
			val sourceOwnerBytes = input.readExactly(KEY_BYTES)
			val sourceOwnerKey = if (ownerKeyPresence == 0) {
				require(sourceOwnerBytes.all { it == 0.toByte() }) { "Nonzero absent owner key" }
				null
			} else {
				LeaseOwnerKey(HexUtils.bytesToHex(sourceOwnerBytes))
			}
			// These two fields are written by writeJournal after writeLease, so they sit at the
			// end of each entry.
			val evidencePresence = input.readUnsignedByte()
			if (evidencePresence !in 0 until 2) return null
			val transitionEvidence = input.readExactly(DIGEST_SIZE)
			val hasEvidence = evidencePresence == 1
			if (!hasEvidence && transitionEvidence.any { it != 0.toByte() }) return null
			// Only released leases name a source owner key, and only outgoing states may set the
			// source update time.
			if (kind != OUTGOING_RELEASED && sourceOwnerKey != null) return null
			if (kind !in setOf(OUTGOING_TRANSFERRING, OUTGOING_TRANSFERRED, OUTGOING_RELEASED) &&
				sourceUpdatedAtMillis != 0L
			) return null
			// Each source kind must carry exactly its own fields. A present record also needs a
			// revision, a body digest and a whole-second update time.
			val source: ProviderSource? = when (sourceKind) {
				0 -> {
					if (sourceDigest != null || imageFingerprint != null || sourceRecordUpdatedAtMillis != 0L) return null
					null
				}
				1 -> {
					if (sourceDigest != null || revision != null || imageFingerprint != null ||
						sourceRecordUpdatedAtMillis != 0L
					) return null
					StagingRoute
				}
				else -> {
					if (!sourceRecordUpdatedAtMillis.isWholeMillisecond()) return null
					val sourceRevision = revision ?: return null
					val presentDigest = sourceDigest ?: return null
					PresentRecord(sourceRevision, sourceRecordUpdatedAtMillis, presentDigest, imageFingerprint)
				}
			}
			// Each kind is accepted only if every field it does not use holds its absent value, so
			// one state has exactly one encoding. For example, a LEASE record must have
			// subscription id -1, zero times, no evidence and nothing else set.
			val state: LeaseState = when (kind) {
				LEASE -> if (descriptor == null && bodySha256 == null && body == null && imageAuthority == null &&
					exactBody == null && source == null && revision == null && plannedOutput == null &&
					finalOutput == null && outgoingProof == null && removalKind == 0 &&
					selectedSubscriptionId == -1 && promotedAtMillis == 0L && stateMillis == 0L && !hasEvidence
				) LeaseHandle(reservation) else return null
				BLOB_COMMITTED -> if (descriptor != null && bodySha256 == null && body == null && imageAuthority == null &&
					exactBody == null && source == null && revision == null && plannedOutput == null &&
					finalOutput == null && outgoingProof == null && removalKind == 0 &&
					selectedSubscriptionId == -1 && promotedAtMillis == 0L && stateMillis == 0L && !hasEvidence
				) BlobCommitted(reservation, descriptor) else return null
				// Adopting requires the body digest field to equal the body's own digest, and
				// requires an authority and a planned output.
				PROVIDER_ADOPTING -> if (descriptor != null && bodySha256 != null && body != null &&
					body.bodySha256 == bodySha256 && exactBody == null && imageAuthority != null && hasEvidence &&
					source != null && plannedOutput != null && finalOutput == null && outgoingProof == null &&
					removalKind == 0 && selectedSubscriptionId == -1 && promotedAtMillis == 0L && stateMillis == 0L
				) ProviderAdopting(reservation, descriptor, body, source, imageAuthority, plannedOutput) else return null
				PROVIDER_ADOPTED -> if (descriptor != null && bodySha256 != null && body == null &&
					imageAuthority == null && exactBody == null && source == null && revision != null &&
					plannedOutput == null && finalOutput == null && outgoingProof == null && removalKind == 0 &&
					selectedSubscriptionId == -1 && promotedAtMillis == 0L && hasEvidence &&
					stateMillis.isWholeMillisecond()
				) ProviderAdopted(reservation, descriptor, bodySha256, revision, stateMillis) else return null
				// Pending links its optional fields in groups. A source implies a body, a body
				// digest and a planned output. A final output, an authority and an exact body
				// appear together, and only when there is a source.
				PROVIDER_PENDING -> if ((source == null) == (bodySha256 == null) &&
					(source == null) == (body == null) &&
					(body == null || body.bodySha256 == bodySha256) &&
					(source == null) == (plannedOutput == null) &&
					(finalOutput == null) == (imageAuthority == null) &&
					(finalOutput == null) == (exactBody == null) && (finalOutput == null || source != null) &&
					outgoingProof == null && selectedSubscriptionId == -1 && promotedAtMillis == 0L &&
					removalKind == 0 && stateMillis == 0L && hasEvidence
				) ProviderPending(
					reservation, descriptor, source, body, plannedOutput, exactBody, finalOutput, imageAuthority
				) else return null
				REMOVAL_CONFIRMED -> {
					if (!(source == null && plannedOutput == null && finalOutput == null && outgoingProof == null &&
							selectedSubscriptionId == -1 && promotedAtMillis == 0L && body == null &&
							imageAuthority == null && exactBody == null && hasEvidence)
					) return null
					// Identity and unknown proofs must have no revision, body digest or time. The
					// two metadata kinds need all three, with a nonzero time.
					val proof: RemovalProof = when (removalKind) {
						CALLBACK_IDENTITY -> {
							if (revision != null || bodySha256 != null || stateMillis != 0L) return null
							CallbackIdentity
						}
						REMOVAL_UNKNOWN -> {
							if (revision != null || bodySha256 != null || stateMillis != 0L) return null
							RemovalUnknown
						}
						DESTRUCTIVE_PLAN, SUPERSEDING_ACK -> {
							val removedRevision = revision ?: return null
							val removedBody = bodySha256 ?: return null
							if (stateMillis == 0L) return null
							MetadataIssue(
								ComposerImageConfirmation(removedRevision, removedBody, stateMillis),
								if (removalKind == DESTRUCTIVE_PLAN) CallbackResult.PLANNED else CallbackResult.SUPERSEDING
							)
						}
						else -> return null
					}
					RemovalConfirmed(reservation, descriptor, proof)
				}
				// Outgoing kinds need a subscription id of at least 0 and a promotion time of at
				// least 1000 ms. The source update time must be a whole second.
				OUTGOING_TRANSFERRED -> if (descriptor != null && bodySha256 != null && body == null &&
					imageAuthority == null && exactBody == null && revision != null && outgoingProof != null &&
					source == null && plannedOutput == null && finalOutput == null && stateMillis == 0L &&
					selectedSubscriptionId >= 0 && promotedAtMillis >= 1000L && removalKind == 0 && hasEvidence &&
					sourceUpdatedAtMillis.isWholeMillisecond()
				) OutgoingTransferred(
					reservation, descriptor,
					TransferProof(
						outgoingProof.operationToken, outgoingProof.manifestDigest, revision,
						sourceUpdatedAtMillis, bodySha256, selectedSubscriptionId, promotedAtMillis
					)
				) else return null
				// The transfer plan's fingerprint is rebuilt from the descriptor's length, digest
				// and size.
				OUTGOING_TRANSFERRING -> if (descriptor != null && bodySha256 != null && body != null &&
					body.bodySha256 == bodySha256 && exactBody == null && imageAuthority == null && source == null &&
					revision != null && outgoingProof != null && plannedOutput == null && finalOutput == null &&
					selectedSubscriptionId >= 0 && promotedAtMillis >= 1000L && stateMillis == 0L &&
					removalKind == 0 && hasEvidence && sourceUpdatedAtMillis.isWholeMillisecond()
				) OutgoingTransferring(
					reservation, descriptor,
					TransferPlan(
						outgoingProof.operationToken, outgoingProof.manifestDigest, revision,
						sourceUpdatedAtMillis, body,
						ComposerImageFingerprint(
							descriptor.lengthBytes, descriptor.sha256, descriptor.width, descriptor.height
						),
						selectedSubscriptionId, promotedAtMillis
					)
				) else return null
				// A released lease has no descriptor, a positive release time and a source owner
				// key.
				OUTGOING_RELEASED -> if (descriptor == null && bodySha256 != null && body == null &&
					exactBody == null && imageAuthority == null && source == null && revision != null &&
					outgoingProof != null && plannedOutput == null && finalOutput == null &&
					selectedSubscriptionId >= 0 && promotedAtMillis >= 1000L && removalKind == 0 &&
					stateMillis > 0L && hasEvidence && sourceOwnerKey != null &&
					sourceUpdatedAtMillis.isWholeMillisecond()
				) OutgoingReleased(
					reservation, sourceOwnerKey,
					TransferProof(
						outgoingProof.operationToken, outgoingProof.manifestDigest, revision,
						sourceUpdatedAtMillis, bodySha256, selectedSubscriptionId, promotedAtMillis
					),
					stateMillis
				) else return null
				else -> return null
			}
			// Evidence is kept only when its presence flag is set; an absent flag has already
			// required all-zero bytes.
			return JournalEntry(state, if (hasEvidence) transitionEvidence else null)
		}

		/**
		 * A presence flag followed by 32 bytes that must be zero when the flag is 0.
		 */
		private fun DataInputStream.readBodyDigest(): ParsedField<BodySha256> {
			val presence = readUnsignedByte()
			require(presence in 0 until 2) { "Invalid body digest presence" }
			val bytes = readExactly(DIGEST_SIZE)
			if (presence == 0) {
				require(bytes.all { it == 0.toByte() }) { "Nonzero absent body digest" }
				return ParsedField(null)
			}
			return ParsedField(BodySha256(HexUtils.bytesToHex(bytes)))
		}

		/**
		 * A length of -1 marks an absent body; otherwise the length is followed by the raw bytes.
		 */
		private fun DataOutputStream.writeExactBody(
			body: ProviderBody?
		) {
			val bytes = body?.bytes?.copyOf()
			writeInt(bytes?.size ?: -1)
			if (bytes != null) write(bytes)
		}

		/**
		 * Accepts -1 or a length of 0 to 32,768. The bytes must decode as strict UTF-8, since the
		 * convenience decode reports malformed input. The error is rethrown as
		 * IllegalArgumentException so the journal parser treats it as a RuntimeException.
		 */
		private fun DataInputStream.readExactBody(): ParsedField<ProviderBody> {
			val length = readInt()
			if (length == -1) return ParsedField(null)
			require(length in 0..MAX_RECORD_BYTES) { "Invalid exact body length" }
			val bytes = readExactly(length)
			return try {
				require(length <= MAX_RECORD_BYTES)
				val text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
				ParsedField(ProviderBody(text, bytes.copyOf(length)))
			} catch (e: CharacterCodingException) {
				throw IllegalArgumentException("Malformed exact body")
			}
		}

		/**
		 * Shared layout for both outputs: a flag, a transaction field and an update time, with all
		 * of them empty when the flag is 0.
		 */
		private fun DataInputStream.readOutput(): ParsedField<ComposerImageWriteOutput> {
			val presence = readUnsignedByte()
			require(presence in 0 until 2) { "Invalid output presence" }
			val transactionId = readTransaction()
			val updatedAtMillis = readLong()
			if (presence == 0) {
				require(transactionId == null && updatedAtMillis == 0L) { "Nonzero absent output" }
				return ParsedField(null)
			}
			requireNotNull(transactionId) { "Missing output transaction" }
			return ParsedField(ComposerImageWriteOutput(updatedAtMillis, transactionId))
		}

		/**
		 * Layout: an unsigned short length, the ASCII bytes, then zeros up to TRANSACTION_STORAGE
		 * bytes. A null id writes length 0.
		 */
		private fun DataOutputStream.writeTransaction(
			value: ComposerImageTransactionId?
		) {
			val bytes = value?.value?.toByteArray(StandardCharsets.US_ASCII) ?: ByteArray(0)
			writeShort(bytes.size)
			write(bytes)
			write(ByteArray(TRANSACTION_STORAGE - bytes.size))
		}

		// Transactions are stored as printable ASCII in a fixed, zero-padded field.
		private fun DataInputStream.readTransaction(): ComposerImageTransactionId? {
			val length = readUnsignedShort()
			require(length <= TRANSACTION_STORAGE) { "Transaction is too large" }
			val storage = readExactly(TRANSACTION_STORAGE)
			// Bytes after the declared length must be zero, so each id has only one valid
			// encoding.
			require(storage.takeLast(TRANSACTION_STORAGE - length).all { it == 0.toByte() }) {
				"Transaction padding is nonzero"
			}
			// Allowed bytes are 33 to 126, printable ASCII without the space.
			require(storage.take(length).all { (it.toInt() and 0xFF) in 33 until 127 }) {
				"Transaction contains invalid bytes"
			}
			// A length of 0 is how writeTransaction encodes a null id.
			if (length == 0) return null
			return ComposerImageTransactionId(String(storage.copyOf(length), StandardCharsets.US_ASCII))
		}

		/**
		 * True only for positive multiples of 1000 ms, starting at 1000. For example, 5000 passes,
		 * while 5001 and 0 fail.
		 */
		private fun Long.isWholeMillisecond(): Boolean =
			this >= 1_000L && this % 1_000L == 0L

		/**
		 * readFully throws EOFException on short input, which parseJournalFile maps to
		 * ReconcileJob.
		 */
		private fun DataInputStream.readExactly(bytes: Int): ByteArray = ByteArray(bytes).also { readFully(it) }
	}
}
