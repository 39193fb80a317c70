/*
 * Exercises the composer image store. LeaseReleaser keeps one private JPEG record per token, and
 * ComposerImageProvider imports content URIs into a reserved lease. ImageLeaseStore keeps each
 * owner's lease in a journal file under the no-backup directory. Each test gets a fresh host,
 * releaser and lease store from setUp. It then drives a lease through its states (reserved,
 * committed, removing, transferred, released), checking the journal and blob file as it goes.
 */
package app.composer.image

import android.net.Uri
import app.ui.AccentActivity
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A bare AccentActivity that serves as the Context owning the files directories and content
 * resolver.
 */
class StoreHostActivity : AccentActivity()

@RunWith(RobolectricTestRunner::class)
class ComposerImageStoreTest {
    private lateinit var activity: StoreHostActivity
    private lateinit var blobs: LeaseReleaser
    private lateinit var leases: ImageLeaseStore
    private val owner = LeaseOwnerKey("0123456789abcdef0123456789abcdef")
    /**
     * The fixed owner and target binding of most tests; the conflict test builds a binding that
     * differs only in its thread id, 8 instead of 7.
     */
    private val binding = LeaseTargetBinding(7L, ComposerImageRecipientSetFingerprint("ab".repeat(16)))

    // A minimal JPEG: SOI, a baseline frame header of 32x16 pixels, EOI; `fill` varies the bytes.
    private fun jpeg(fill: Int = 0, extra: Int = 0): ByteArray =
        byteArrayOf(-1, -40, -1, -64, 0, 11, 8, 0, 16, 0, 32, 1, 1, 17, fill.toByte(), -1, -39) + ByteArray(extra)

    /**
     * Where the store keeps its lease journal, relative to the no-backup files directory; tests
     * corrupt it through this path.
     */
    private val journalFile get() = File(activity.noBackupFilesDir, "composer-image-import-leases/leases.journal")

    @Before
    fun setUp() {
        // The activity is built but not taken through onCreate; the tests use it only for its
        // files and resolver.
        activity = Robolectric.buildActivity(StoreHostActivity::class.java).get()
        blobs = LeaseReleaser(activity)
        leases = ImageLeaseStore(activity, blobs)
    }

    /**
     * Unwraps the reservation by casts, so a refusal fails the test with a cast error instead of
     * passing a wrong value on.
     */
    private fun reserve(key: LeaseOwnerKey = owner): LeaseHandle = runBlocking {
        (leases.reserve(key, binding, null) as LeaseResolved).value as LeaseHandle
    }

    private fun open(handle: LeaseHandle, bytes: ByteArray, mime: String? = "image/jpeg"): Any = runBlocking {
        // Every call registers a fresh stream, since a consumed stream cannot be read again; the
        // size in the path keeps images of different lengths on different URIs.
        val uri = Uri.parse("content://media.test/images/${bytes.size}")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        ComposerImageProvider(activity.contentResolver, blobs, leases).openImage(handle.reservation, uri, mime)
    }

    @Test
    fun privateStoreRefusesEmptyOversizedAndNonJpegBytesAndKeepsOneRecordPerToken() = runBlocking {
        val token = ComposerImageToken("11".repeat(16))
        // Empty bytes are denied, one byte over 8_388_608 is refused with both the actual size and
        // the limit, and non-JPEG bytes are undecodable.
        assertEquals(LeaseDenied, blobs.saveImage(token, ByteArray(0)))
        assertEquals(SizeLimitExceededActual(8_388_609L, 8_388_608L), blobs.saveImage(token, ByteArray(8_388_609)))
        assertEquals(LeaseUndecodable, blobs.saveImage(token, "GIF89a".toByteArray()))
        val saved = blobs.saveImage(token, jpeg()) as CommittedDescriptor
        // Width and height come from the frame header written by jpeg(): 32 wide, 16 high.
        assertEquals(32 to 16, saved.descriptor.width to saved.descriptor.height)
        assertFalse(saved.alreadyExisted)
        // The stored record is 72 bytes longer than the JPEG it holds.
        assertEquals(72L + jpeg().size, blobs.imageFile(token).length())
        assertTrue((blobs.saveImage(token, jpeg()) as CommittedDescriptor).alreadyExisted)
        // Different bytes under a token that already has a record are refused as expired, not
        // written over it.
        assertEquals(LeaseExpired, blobs.saveImage(token, jpeg(fill = 1)))
        // A damaged record is reported as corrupt and never overwritten.
        val file = blobs.imageFile(token)
        // Only the third-to-last byte changes, so the record keeps its length but fails
        // inspection.
        file.writeBytes(file.readBytes().also { it[it.size - 3] = 9 })
        assertEquals(BlobCorrupt, blobs.inspect(token))
        // Even the original bytes get LeaseUnchanged once the record is corrupt.
        assertEquals(LeaseUnchanged, blobs.saveImage(token, jpeg()))
    }

    @Test
    fun openImageRefusesOtherUrisTypesAndImagesOverEightMebibytes() {
        val handle = reserve()
        val file = runBlocking {
            ComposerImageProvider(activity.contentResolver, blobs, leases)
                .openImage(handle.reservation, Uri.parse("file:///sdcard/a.jpg"), "image/jpeg")
        }
        assertEquals(RejectedState(SourceState(UnsupportedUri)), file)
        // A PNG MIME type is refused even for JPEG bytes. In the next case jpeg() is 17 bytes, so
        // extra = 8_388_608 makes 8_388_625; the reported 8_388_609 is the limit plus one.
        assertEquals(RejectedState(SourceState(UnsupportedMimeType("image/png"))), open(handle, jpeg(), "image/png"))
        // Reading stops one byte past the limit, so the rest of a larger image is never loaded.
        assertEquals(
            RejectedState(SourceState(SizeLimitExceededObserved(8_388_609L, 8_388_608L))),
            open(handle, jpeg(extra = 8_388_608)),
        )
        // Forty 0x01 bytes pass the URI, type and size checks and then fail decoding.
        assertEquals(RejectedState(SourceState(UndecodableImage)), open(handle, ByteArray(40) { 1 }))
    }

    @Test
    fun leaseMovesFromReservedToCommittedAndReportsAMissingBlob() = runBlocking {
        val handle = reserve()
        // Right after reserving, looking up the owner returns the very handle reserve gave.
        assertEquals(LeaseResolved(handle), leases.lookupLease(owner))
        // The same owner with another binding is a conflict; with the same one it gets its lease back.
        val other = LeaseTargetBinding(8L, binding.recipientsFingerprint)
        assertEquals(LeaseConflict, leases.reserve(owner, other, null))
        assertEquals(LeaseResolved(handle), leases.reserve(owner, binding, null))
        // Importing moves the lease to committed while keeping its reservation, token included.
        val imported = open(handle, jpeg()) as ImportedState
        assertEquals(handle.reservation, imported.state.reservation)
        assertEquals(LeaseResolved(imported.state), leases.lookupLease(owner))
        assertEquals(LeaseResolved(imported.state), leases.lookupLeaseFor(owner, handle.reservation.token))
        // Asking for the owner's lease under a token it does not hold is a conflict, not a miss.
        assertEquals(LeaseConflict, leases.lookupLeaseFor(owner, ComposerImageToken("22".repeat(16))))
        // Importing the same image again confirms the committed lease; other bytes do not.
        assertEquals(imported, open(handle, jpeg()))
        assertEquals(RejectedState(TransactionConflictFailure), open(handle, jpeg(fill = 3)))
        assertTrue(blobs.imageFile(handle.reservation.token).delete())
        // With the blob deleted outside the store, the journal still holds the committed lease and
        // lookup reports it as PrivateBlobMissing.
        assertEquals(PrivateBlobMissing(imported.state), leases.lookupLease(owner))
    }

    @Test
    fun removingACommittedImageDeletesItsBlobAndLease() = runBlocking {
        // The screen's blob-only release (releaseComposerImage): commit the removal, confirm it, release.
        val handle = reserve()
        val committed = (open(handle, jpeg()) as ImportedState).state
        // runSafely yields the store's result in a LeaseResolved; commitImage on a committed state
        // gives RemovingState with the same reservation and descriptor.
        val pending = (leases.runSafely { leases.commitImage(committed) } as LeaseResolved).value as RemovingState
        assertEquals(RemovingState(handle.reservation, committed.descriptor), pending)
        // A retried commit is a replay of the same transition, not a conflict.
        assertEquals(LeaseResolved(pending), leases.runSafely { leases.commitImage(committed) })
        // The removal is confirmed with CallbackIdentity as proof, and only the confirmed state is
        // passed on to releaseBlob.
        val confirmed = (leases.runSafely { leases.confirmRemoval(pending, RemovalProof.CallbackIdentity) } as LeaseResolved)
            .value as RemovalConfirmed
        assertEquals(LeaseResolved(confirmed), leases.runSafely { leases.releaseBlob(confirmed) })
        assertFalse(blobs.imageFile(handle.reservation.token).exists())
        // After release, both the blob file and the owner's journal entry are gone.
        assertEquals(LeaseNotFound, leases.lookupLease(owner))
    }

    @Test
    fun aJournalWithABadChecksumIsReportedCorrupt() = runBlocking {
        reserve()
        val bytes = journalFile.readBytes()
        // Adding one to a single journal byte is enough for its checksum to fail.
        bytes[20] = (bytes[20] + 1).toByte()
        journalFile.writeBytes(bytes)
        assertEquals(JournalCorrupt, leases.lookupLease(owner))
        // The corruption is reported for a reservation by a different owner too, not only for
        // lookups of the owner that was written.
        assertEquals(JournalCorrupt, leases.reserve(LeaseOwnerKey("f".repeat(32)), binding, null))
    }

    /**
     * A transfer proof of fixed values, shared by the transfer and prune tests; they compare the
     * states that carry it, not its fields.
     */
    private val proof = TransferProof(
        OperationToken("c".repeat(32)), ManifestDigest(ByteArray(32) { 5 }),
        ComposerImageRevision(3L, ComposerImageTransactionId("jm-3")), 2_000L,
        BodySha256("d".repeat(64)), 0, 2_000L,
    )

    @Test
    fun releasingATransferredLeaseDeletesItsBlobAndMovesItToTheReleasedKey() = runBlocking {
        val handle = reserve()
        val committed = (open(handle, jpeg()) as ImportedState).state
        val transferred = OutgoingTransferred(handle.reservation, committed.descriptor, proof)
        // The journal is written directly so the owner's lease stands as transferred; each entry
        // pairs a state with a 32-byte array.
        leases.writeJournal(linkedMapOf(owner to JournalEntry(transferred, ByteArray(32) { 1 })))
        val token = handle.reservation.token
        // Releasing under a token other than the lease's is a conflict.
        assertEquals(LeaseConflict, leases.releaseLease(owner, ComposerImageToken("33".repeat(16))))
        assertEquals(LeaseResolved(Unit), leases.releaseLease(owner, token))
        assertFalse(blobs.imageFile(token).exists())
        val releasedKey = ImageOwnerKeys.releasedOwner(owner, token)
        // After release the journal holds one entry, keyed by the released key derived from owner
        // and token, and it keeps the source owner.
        val released = (leases.readJournal() as ReadyState).entries.values.single().state as OutgoingReleased
        assertEquals(releasedKey to owner, released.store.ownerKey to released.sourceOwnerKey)
        // The owner's lease is then found under the released key.
        assertEquals(LeaseResolved(released), leases.lookupLeaseFor(owner, token))
    }

    @Test
    fun reservingPrunesReleasedLeasesOlderThanSevenDays() = runBlocking {
        val now = System.currentTimeMillis()
        // Builds a released lease whose store key is derived from a 32-character source key and
        // token, each one character repeated.
        fun released(source: String, token: String, releasedAt: Long): OutgoingReleased {
            val sourceKey = LeaseOwnerKey(source.repeat(32))
            val imageToken = ComposerImageToken(token.repeat(32))
            val reservation = LeaseReservation(
                ImageOwnerKeys.releasedOwner(sourceKey, imageToken), imageToken, 1_000L, binding, null,
            )
            return OutgoingReleased(reservation, sourceKey, proof, releasedAt)
        }
        // 604_800_001 ms is one millisecond past seven days (7 × 86_400_000 = 604_800_000), so old
        // is just past the pruning age; recent is one second old.
        val old = released("1", "a", now - 604_800_001L)
        val recent = released("2", "b", now - 1_000L)
        // Only the old lease gets a blob, so the prune's deletion of it can be seen.
        assertTrue(blobs.saveImage(old.store.token, jpeg()) is CommittedDescriptor)
        leases.writeJournal(
            linkedMapOf(
                old.store.ownerKey to JournalEntry(old, ByteArray(32) { 1 }),
                recent.store.ownerKey to JournalEntry(recent, ByteArray(32) { 2 }),
            ),
        )
        // Reserving for the fixed owner is the step that must prune.
        reserve()
        val entries = (leases.readJournal() as ReadyState).entries
        // The recent released lease and the new reservation remain; the old entry and its blob are
        // gone.
        assertEquals(setOf(recent.store.ownerKey, owner), entries.keys)
        assertFalse(blobs.imageFile(old.store.token).exists())
    }
}
