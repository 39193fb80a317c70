package com.lannerix.jennamessages.mms

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.provider.Telephony
import android.telephony.SmsManager
import org.robolectric.RuntimeEnvironment
import app.draft.DeliveryIssueRepository
import app.draft.DispatchState
import app.draft.LoadedIssues
import app.draft.OutgoingMmsDeliveryIssue
import app.draft.FailureCause
import app.draft.Operation
import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId
import com.lannerix.jennamessages.mms.MmsTransportCallbackProcessor.SendEvaluation
import kotlinx.coroutines.runBlocking
import mms.staging.Absent
import mms.staging.CallbackOperation
import mms.staging.CallbackOwner
import mms.staging.MmsSendConfEvidence
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.MmsTransportCallbackOutcome
import mms.staging.ParsedMmsTransportCallback
import mms.staging.RouteDecision
import mms.staging.RouteFailure
import mms.staging.ValidMmsPdu
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MmsTransportCallbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val processor = MmsTransportCallbackProcessor(app)

    /** An outbox MMS to +15550001111 journaled as dispatched with callback token [token]. */
    private fun dispatched(token: String): Operation {
        val row = app.contentResolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            put("msg_box", Telephony.Mms.MESSAGE_BOX_OUTBOX); put("thread_id", 3L); put("tr_id", "jm-$token"); put("m_type", 0x80)
        })!!
        val id = row.lastPathSegment!!.toLong()
        app.contentResolver.insert(Telephony.Mms.CONTENT_URI.buildUpon().appendPath("$id").appendPath("addr").build(),
            ContentValues().apply { put("address", "+15550001111"); put("type", 0x97) })
        val operation = Operation("op-$token", id, 3, 1, "jm-$token", DispatchState.DISPATCHED, token, 1, 1, 1, null, null)
        processor.journal.start(operation)
        return operation
    }

    private fun callback(token: String, result: Int, evidence: MmsSendConfEvidence) = ParsedMmsTransportCallback(
        MmsTransportCallbackIdentity(CallbackOwner.OUTGOING_MESSAGE, token, CallbackOperation.OUTGOING_MESSAGE), result, 200, evidence, null)

    private fun conf(token: String, status: Int) = ValidMmsPdu(MmsTransactionId("jm-$token".toByteArray()), status, 0x12, MmsMessageId("mid-$token".toByteArray()))

    private fun box(operation: Operation) = app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("msg_box", "m_id"), "_id = ?", arrayOf("${operation.messageId}"), null)!!
        .use { it.moveToFirst(); "${it.getInt(0)}|${it.getString(1)}" }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun aSendConfirmedByTheMmscMarksTheRowSentAndAFailedOneNotifies() {
        val sent = dispatched("a1")
        runBlocking { processor.process(callback("a1", Activity.RESULT_OK, conf("a1", 0x80))) }
        assertEquals("2|mid-a1", box(sent))
        assertEquals(DispatchState.COMPLETE, processor.journal.find(sent.key)!!.state)
        assertEquals(emptyList<String>(), notifications())

        val failed = dispatched("b2")
        runBlocking { processor.process(callback("b2", SmsManager.MMS_ERROR_IO_ERROR, Absent)) }
        assertEquals("5|null", box(failed))
        assertEquals(listOf("Message not sent"), notifications())
        val issues = runBlocking { DeliveryIssueRepository(app).scanSafely() } as LoadedIssues
        assertEquals(listOf(failed.messageId to FailureCause.TRANSPORT_FAILED),
            issues.scan.valid.map { (it as OutgoingMmsDeliveryIssue).providerOutboxId to it.reason })
        // A callback repeated for a settled operation changes nothing.
        assertEquals(MmsTransportCallbackProcessor.CallbackSettlement.AlreadySettled(processor.journal.find(failed.key)!!),
            runBlocking { processor.process(callback("b2", Activity.RESULT_OK, conf("b2", 0x80))) })
    }

    @Test
    fun aSettlementJournaledBeforeTheProcessStoppedIsFinishedLater() {
        val operation = dispatched("c3").copy(state = DispatchState.FINALIZE_SENT_PENDING, mmsMessageId = "mid-c3")
        processor.journal.update(operation)
        // Recovery finds it pending and finishes it; a second pass finds nothing left to do.
        processor.finish(processor.journal.find(operation.key)!!)
        assertEquals("2|mid-c3", box(operation))
        assertEquals(MmsTransportCallbackProcessor.CallbackSettlement.AlreadySettled(processor.journal.find(operation.key)!!),
            processor.finish(processor.journal.find(operation.key)!!))
    }

    @Test
    fun sendConfEvaluation() {
        val operation = Operation("op", 1, 3, 1, "jm-x", DispatchState.DISPATCHED, "x", 1, 1, 1, null, null)
        fun evaluate(result: Int, evidence: MmsSendConfEvidence) = MmsTransportCallbackProcessor.evaluate(operation,
            MmsTransportCallbackOutcome(callback("x", result, evidence).identity, result, null, 0, evidence, null))
        assertEquals(SendEvaluation.Delivered(conf("x", 0x80)), evaluate(Activity.RESULT_OK, conf("x", 0x80)))
        assertEquals(SendEvaluation.Failed(FailureCause.REJECTED_BY_MMSC, 0xE3), evaluate(Activity.RESULT_OK, conf("x", 0xE3)))
        assertEquals(SendEvaluation.Failed(FailureCause.SEND_CONF_TRANSACTION_MISMATCH, null), evaluate(Activity.RESULT_OK, conf("y", 0x80)))
        assertEquals(SendEvaluation.Failed(FailureCause.SEND_CONF_MALFORMED, null), evaluate(Activity.RESULT_OK, RouteFailure(RouteDecision.MALFORMED)))
        assertEquals(SendEvaluation.Failed(FailureCause.SEND_CONF_ABSENT, null), evaluate(Activity.RESULT_OK, Absent))
        // A platform error fails the send whatever M-Send.conf came with it.
        assertEquals(SendEvaluation.Failed(FailureCause.TRANSPORT_FAILED, null), evaluate(0, conf("x", 0x80)))
    }
}
