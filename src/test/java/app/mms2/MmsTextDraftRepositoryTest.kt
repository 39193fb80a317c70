/*
 * Writes and reloads a thread's draft through MmsTextDraftRepository. A write is accepted only
 * when the caller's view of the stored draft matches: none for a first write, or the exact current
 * revision for a replacement. A mismatch is refused as DraftConcurrentMutation and leaves the
 * stored draft as it was. Bad input and a missing SMS role are refused with nothing stored.
 */
package app.mms2

import access.MessagingAccess
import android.app.role.RoleManager
import app.mmsaccess.DraftMutationBlocked
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The group MMS text-draft store over the Telephony provider stand-in (content://mms). */
@RunWith(RobolectricTestRunner::class)
class MmsTextDraftRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use fetches the shadow of the current RoleManager.
     */
    private val roles get() = shadowOf(app.getSystemService(RoleManager::class.java))
    /**
     * The recipients are given out of order; the load check sorts them, so the stored order is not
     * asserted.
     */
    private val thread = ThreadRecipients(7L, listOf("+15551230002", "+15551230001"))

    @Before
    fun holdSmsRole() {
        roles.addAvailableRole(RoleManager.ROLE_SMS)
        roles.addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(*MessagingAccess.REQUIRED_PERMISSIONS.toTypedArray())
    }

    @After
    fun releaseSmsRole() {
        // The role is removed only if it is still held, since the second test removes it itself.
        if (app.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS)) {
            roles.removeHeldRole(RoleManager.ROLE_SMS)
        }
    }

    /**
     * Builds "jmd-" plus n in hex, padded to 32 digits, so tx(1) is "jmd-" followed by 31 zeros
     * and a 1.
     */
    private fun tx(n: Int) = DraftWriteTransaction("jmd-" + n.toString(16).padStart(32, '0'))

    /**
     * Each write builds a new repository and waits for the suspend call to finish.
     */
    private fun write(text: String, millis: Long, existing: ExistingDraft, n: Int): Any =
        runBlocking {
            MmsTextDraftRepository(app).writeExactDraft(
                MmsTextDraftWriteRequest(thread, text, millis, emptyList(), existing, tx(n)),
            )
        }

    @Test
    fun savedDraftLoadsBackAndAStaleRevisionIsRefused() {
        val repository = MmsTextDraftRepository(app)
        val first = write("hello group", 2_000L, NoExistingDraft, 1) as DraftWritten
        val loaded = checkNotNull(repository.draftStore.loadDraft(7L))
        assertEquals(first.draft!!.revision, loaded.revision)
        // The stored revision carries the id of the transaction that wrote it.
        assertEquals("jmd-" + "1".padStart(32, '0'), loaded.revision.transactionId)
        assertEquals("hello group", loaded.text)
        assertEquals(2_000L, loaded.updatedAtMillis)
        assertEquals(listOf("+15551230001", "+15551230002"), loaded.recipients.sorted())

        // A write that believes the thread has no draft meets the stored one.
        val blind = write("other", 3_000L, NoExistingDraft, 2)
        assertTrue(blind is DraftRejected && blind.reason is DraftConcurrentMutation)

        // Replacing the loaded revision works and gives a new revision.
        val second = write("hello again", 4_000L, ExistingTextDraft(loaded.revision, loaded.text, loaded.updatedAtMillis, emptyList()), 3)
        second as DraftWritten
        assertNotEquals(loaded.revision, second.draft!!.revision)
        assertEquals("hello again", repository.draftStore.loadDraft(7L)!!.text)

        // The first revision is stale now: refused, and the stored draft stays.
        val stale = write("late edit", 5_000L, ExistingTextDraft(loaded.revision, loaded.text, loaded.updatedAtMillis, emptyList()), 4)
        assertTrue(stale.toString(), stale is DraftRejected && (stale as DraftRejected).reason is DraftConcurrentMutation)
        assertEquals(second.draft!!.revision, repository.draftStore.loadDraft(7L)!!.revision)
    }

    @Test
    fun invalidInputAndMissingRoleAreRejectedBeforeAnyWrite() {
        val badTx = runBlocking {
            MmsTextDraftRepository(app).writeExactDraft(
                MmsTextDraftWriteRequest(thread, "x", 2_000L, emptyList(), NoExistingDraft, DraftWriteTransaction("jm-" + "1".padStart(32, '0'))),
            )
        }
        assertEquals(DraftRejected(DraftInvalidInput("plannedWriteTransaction", "Planned write must contain an exact jmd transaction")), badTx)
        roles.removeHeldRole(RoleManager.ROLE_SMS)
        val blocked = write("x", 2_000L, NoExistingDraft, 5)
        assertTrue(blocked.toString(), blocked is DraftRejected && blocked.reason is DraftMutationBlocked)
        // Neither refused write left a draft for thread 7.
        assertNull(MmsTextDraftRepository(app).draftStore.loadDraft(7L))
    }
}
