/*
 * Robolectric tests of SharedPrefsCallbackStore backed by the test application's shared
 * preferences. One test takes a saved outgoing-message callback through load, two
 * acknowledgements, prune and a final load. The other checks two things: a save whose evidence
 * does not fit the owner is rejected, and an unparsable stored record makes the store report
 * corruption for its token.
 */
package mms.staging

import android.app.Activity
import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallbackMailboxTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = SharedPrefsCallbackStore(app)
    private val token = "0123456789abcdef0123456789abcdef"
    private val identity = MmsTransportCallbackIdentity(CallbackOwner.OUTGOING_MESSAGE, token, CallbackOperation.OUTGOING_MESSAGE)
    private val conf = ValidMmsPdu(MmsTransactionId("jm-1".toByteArray()), 0x80, 0x12, MmsMessageId("m1".toByteArray()))

    @Test
    fun aRecordedCallbackLoadsIsAcknowledgedOnceAndIsPrunedAfterwards() = runBlocking {
        val saved = store.save(ParsedMmsTransportCallback(identity, Activity.RESULT_OK, 200, conf, null), null) as SaveSucceeded
        val loaded = (store.load(identity) as RecordLoaded).record as TerminalRecord
        assertEquals(saved.outcome, loaded.outcome)
        assertEquals(AckSucceeded(true), store.acknowledge(identity))
        // A repeated acknowledgement still succeeds but carries false, which tells the first
        // acknowledgement apart from repeats.
        assertEquals(AckSucceeded(false), store.acknowledge(identity))
        // Pruning at the current time removes exactly the one acknowledged terminal record, so the
        // load after it finds nothing.
        assertEquals(1, (store.prune(System.currentTimeMillis()) as PruneSucceeded).report.terminalRecordsRemoved)
        assertEquals(RecordLoaded(null), store.load(identity))
    }

    @Test
    fun evidenceMustFitTheOwnerAndACorruptRecordBlocksItsToken() = runBlocking {
        assertEquals(SaveRejected(Outcome), store.save(ParsedMmsTransportCallback(identity, Activity.RESULT_OK, 200, NotApplicable, null), null))
        // Writes broken JSON straight under this token's record key, bypassing the store, so the
        // store meets a record it cannot parse.
        app.getSharedPreferences("mms_transport_callbacks", 0).edit().putString("record_$token", "{").commit()
        assertEquals(LookupBlockedByCorruption, store.acknowledge(identity))
        assertEquals(CallbackRecordHealth.Corrupted, store.readState())
        assertTrue(store.hasCorruption(token))
    }
}
