/*
 * Exercises RecoveryStore, the outgoing send journal kept in shared preferences under keyFor keys.
 * Entries go in through start and update and are read back through listPending, find and prune.
 * Corrupt values are written straight into prefs, to check that listing skips them but counts them
 * in the corruption notice.
 */
package app.draft

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutgoingJournalTest {
    private val journal = RecoveryStore(RuntimeEnvironment.getApplication())

    /**
     * Both timestamps take createdAt, so an entry looks as old as the small number passed.
     */
    private fun op(key: String, messageId: Long, state: DispatchState, createdAt: Long) =
        Operation(key, messageId, 7, 1, "jm-$key", state, null, 0, createdAt, createdAt, null, null)

    @Test
    fun pendingListSkipsCompleteAndCorruptEntriesAndPruneDropsOnlyOldCompleteOnes() {
        val dayAgo = System.currentTimeMillis() - 86_400_000L
        journal.start(op("b", 2, DispatchState.DISPATCHED, 20))
        journal.start(op("a", 1, DispatchState.OUTBOX_READY, 10))
        journal.start(op("old", 3, DispatchState.COMPLETE, 5))
        // A string that is not valid JSON and an int under journal keys are the two corrupt
        // entries expected below.
        journal.prefs.edit().putString(RecoveryStore.keyFor("bad"), "{").putInt(RecoveryStore.keyFor("num"), 3).commit()

        val pending = journal.listPending() as ReadSuccess
        // "a" comes before "b" though it was started later, and COMPLETE "old" is not pending.
        assertEquals(listOf("a", "b"), pending.operations.map { (it as Operation).key })
        assertEquals(2, pending.corruptionIssues.size)
        assertEquals(2L, (journal.loadCorruptionNotice() as LoadSuccess).notice!!.totalCount)

        // A COMPLETE operation touched within the last day stays.
        journal.start(op("recent", 4, DispatchState.DISPATCHED, 30))
        journal.update(journal.find("recent")!!.copy(state = DispatchState.COMPLETE))
        // Only "old" is removed: it is complete and its timestamp of 5 ms is far older than a day.
        assertEquals(PruneSuccess(1, 2), journal.prune())
        assertNull(journal.find("old"))
        assertEquals(DispatchState.COMPLETE, journal.find("recent")!!.state)
        // update stamped the entry with the current time rather than its createdAt of 30, which
        // keeps it from pruning.
        assertEquals(true, journal.find("recent")!!.timestamp > dayAgo)
    }
}
