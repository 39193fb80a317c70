/*
 * Checks that OutgoingMmsRecoveryWorker finishes outbox MMS sends that the recovery journal shows
 * as interrupted. interrupted inserts an outbox row with a tr_id of "jm-" plus the token, then
 * journals an Operation in the given state; box reads back the row's msg_box. The worker first
 * runs with an explicit operation key for a send journaled as FINALIZE_SENT_PENDING. It then runs
 * with no input for a DISPATCHED send whose transport callback was stored but never applied. In
 * both cases the row must reach the sent box and the journal entry must become COMPLETE.
 */
package com.lannerix.jennamessages.mms.outgoing

import android.app.Activity
import android.content.ContentValues
import android.provider.Telephony
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.draft.DispatchState
import app.draft.Operation
import app.draft.RecoveryStore
import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId
import kotlinx.coroutines.runBlocking
import mms.staging.CallbackOperation
import mms.staging.CallbackOwner
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.ParsedMmsTransportCallback
import mms.staging.SharedPrefsCallbackStore
import mms.staging.ValidMmsPdu
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutgoingMmsRecoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The recovery journal that the helper seeds and the assertions read back.
     */
    private val journal = RecoveryStore(app)

    /** An outbox MMS journaled in [state]; its callback token is [token]. */
    private fun interrupted(token: String, state: DispatchState): Operation {
        val row = app.contentResolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            put("msg_box", Telephony.Mms.MESSAGE_BOX_OUTBOX); put("thread_id", 3L); put("tr_id", "jm-$token"); put("sub_id", 1)
        })!!
        // The inserted row's id goes in as the second argument, which box later queries as
        // messageId.
        val operation = Operation(token, row.lastPathSegment!!.toLong(), 3, 1, "jm-$token", state, token, 1, 1, System.currentTimeMillis(), null, null, "mid")
        journal.start(operation)
        return operation
    }

    /**
     * Looks up the operation's row by _id and returns its msg_box value.
     */
    private fun box(operation: Operation) = app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("msg_box"), "_id = ?", arrayOf("${operation.messageId}"), null)!!
        .use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun recoveryFinishesASettlementAndAppliesACallbackThatCameWhileNoOneListened() = runBlocking {
        val settled = interrupted("a".repeat(32), DispatchState.FINALIZE_SENT_PENDING)
        // The stable_operation_token input points the worker at this one operation.
        val run = TestListenableWorkerBuilder<OutgoingMmsRecoveryWorker>(app).setInputData(workDataOf("stable_operation_token" to settled.key)).build()
        assertEquals(ListenableWorker.Result.success(), run.doWork())
        assertEquals(Telephony.Mms.MESSAGE_BOX_SENT, box(settled))
        assertEquals(DispatchState.COMPLETE, journal.find(settled.key)!!.state)

        // The platform's callback was stored by the receiver, but the process died before it applied it.
        val dispatched = interrupted("b".repeat(32), DispatchState.DISPATCHED)
        val identity = MmsTransportCallbackIdentity(CallbackOwner.OUTGOING_MESSAGE, dispatched.key, CallbackOperation.OUTGOING_MESSAGE)
        // The confirmation's transaction id uses the same "jm-" form as the row's tr_id, built
        // from the operation's key.
        val conf = ValidMmsPdu(MmsTransactionId("jm-${dispatched.key}".toByteArray()), 0x80, 0x12, MmsMessageId("m2".toByteArray()))
        SharedPrefsCallbackStore(app).save(ParsedMmsTransportCallback(identity, Activity.RESULT_OK, 200, conf, null), null)
        // This worker gets no input data, so it must pick up the dispatched operation and its
        // stored callback by itself.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OutgoingMmsRecoveryWorker>(app).build().doWork())
        assertEquals(Telephony.Mms.MESSAGE_BOX_SENT, box(dispatched))
        assertEquals(DispatchState.COMPLETE, journal.find(dispatched.key)!!.state)
    }
}
