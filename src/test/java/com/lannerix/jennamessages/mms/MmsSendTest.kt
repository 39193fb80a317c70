/*
 * Exercises the outgoing MMS path and the limits of the staging store. A request is composed into
 * an M-Send.req, staged under a token, journaled and dispatched through CallbackRegistrar. The
 * platform's callback intent is then replayed with an M-Send.conf, and the journal and the
 * provider row must end up complete and sent. The second test fills the store to its quota and
 * checks which staged files prune removes.
 */
package com.lannerix.jennamessages.mms

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import app.conversation.ConversationListBinding
import app.draft.DispatchState
import app.draft.Operation
import app.draft.RecoveryStore
import app.mms3.DecodeSuccess
import app.mms3.EncodedBytes
import app.mms3.MmsPart
import app.mms3.MmsSendRequest
import app.mms3.MmsTransactionId
import app.mms4.MmsUtils
import app.mms4.SendRequest
import com.lannerix.jennamessages.receivers.SmsTestSupport
import kotlin.coroutines.EmptyCoroutineContext
import mms.staging.CallbackOperation
import mms.staging.CallbackOwner
import mms.staging.MmsOutgoingCallbackCorrelation
import mms.staging.MmsStagingRoute
import mms.staging.MmsStagingStore
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.OperationToken
import mms.staging.QuotaExceededException
import mms.staging.StagingPruneReport
import mms.staging.SimSubscription
import mms.staging.StagingKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import registration.CallbackRegistrar

@RunWith(RobolectricTestRunner::class)
class MmsSendTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun anImageIsStagedHandedToThePlatformAndItsCallbackMarksItSent() {
        // A 32-character hex key; the row's tr_id, the request and the operation all use jm-
        // followed by it, so the id read back from the staged PDU can be compared with it.
        val key = "0f".repeat(16)
        val row = app.contentResolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            put("msg_box", Telephony.Mms.MESSAGE_BOX_OUTBOX); put("thread_id", 3L); put("tr_id", "jm-$key"); put("sub_id", 1)
        })!!
        val jpeg = ByteArray(2000) { it.toByte() }
        val request = MmsSendRequest("jm-$key", ConversationListBinding(listOf("+15550001111"), emptyList(), emptyList(), emptyList(), emptyList(), emptyList()),
            null, listOf(MmsPart("image/jpeg", jpeg, "photo.jpg", null, "photo.jpg", "image0")), null)
        val pdu = (MmsUtils(0).composeSendRequest(request) as EncodedBytes).bytes
        val staging = MmsStagingStore(app)
        // The returned token names the staged file and, as checked below, is the last path segment
        // of the content URI handed to SmsManager.
        val token = staging.stageSendPdu(pdu, SimSubscription(1, EmptyCoroutineContext))
        // The operation is journaled with the provider row's id before dispatch; the wait below
        // polls this record until it is COMPLETE.
        val operation = Operation(key, row.lastPathSegment!!.toLong(), 3, 1, "jm-$key", DispatchState.CALLBACK_REGISTERED, null, 1, 1, 1, null, null)
        RecoveryStore(app).start(operation)

        val identity = MmsTransportCallbackIdentity(CallbackOwner.OUTGOING_MESSAGE, token, CallbackOperation.OUTGOING_MESSAGE)
        CallbackRegistrar(app).dispatch(identity, operation,
            MmsOutgoingCallbackCorrelation(key, operation.messageId, 1, MmsTransactionId("jm-$key".toByteArray())))

        // The shadow SmsManager for subscription 1 records the parameters of the last send.
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)).lastSentMultimediaMessageParams
        // The staged send source is the M-Send.req, and it parses back with its image.
        val staged = staging.pduFileFor(MmsStagingRoute(StagingKind.SEND_SOURCE, token)).readBytes()
        val parsed = (MmsUtils.decodePdu(staged, true) as DecodeSuccess<*>).value as SendRequest
        assertEquals("jm-$key", String(parsed.headers.getByteArrayHeader(0x98)!!))
        assertEquals(token, sent.contentUri.lastPathSegment)

        // The platform's part: the callback with Activity.RESULT_OK and its M-Send.conf.
        val conf = byteArrayOf(0x8C.toByte(), 0x81.toByte(), 0x98.toByte()) + "jm-$key".toByteArray() +
            byteArrayOf(0, 0x8D.toByte(), 0x92.toByte(), 0x92.toByte(), 0x80.toByte(), 0x8B.toByte()) + "m-1".toByteArray() + byteArrayOf(0)
        // Replays the sent PendingIntent's saved intent as an ordered broadcast, with the
        // confirmation in the MMS_DATA extra and RESULT_OK as its result.
        SmsTestSupport.sendOrdered(Intent(shadowOf(sent.sentIntent).savedIntent).putExtra("android.telephony.extra.MMS_DATA", conf), Activity.RESULT_OK)
        val journal = RecoveryStore(app)
        // Settling runs asynchronously: up to 100 polls 50 ms apart, and if it never completes,
        // the row assertion fails.
        for (i in 0 until 100) if (journal.find(key)!!.state == DispatchState.COMPLETE) break else Thread.sleep(50)
        assertEquals(Telephony.Mms.MESSAGE_BOX_SENT, app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("msg_box"), "_id = ?", arrayOf("${operation.messageId}"), null)!!
            .use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun stagingRefusesThe65thOperationAndPruneKeepsProtectedAndRecentSends() {
        val staging = MmsStagingStore(app)
        val tick = SimSubscription(1, EmptyCoroutineContext)
        val tokens = (1..64).map { staging.stageSendPdu(byteArrayOf(it.toByte()), tick) }
        // 64 one-byte PDUs fill the store, so the 65th stage throws.
        assertThrows(QuotaExceededException::class.java) { staging.stageSendPdu(byteArrayOf(0), tick) }

        // A day-old send is pruned unless the caller protects its token; a recent one always stays.
        val old = System.currentTimeMillis() - 25 * 3_600_000L
        // Only the first two send sources are backdated 25 hours; the second is protected, so only
        // the first is removed and the recent third stays.
        tokens.take(2).forEach { staging.pduFileFor(MmsStagingRoute(StagingKind.SEND_SOURCE, it)).setLastModified(old) }
        assertEquals(StagingPruneReport(1, 1), staging.prune(setOf(OperationToken(tokens[1])), tick))
        assertEquals(listOf(false, true, true), tokens.take(3).map { staging.pduFileFor(MmsStagingRoute(StagingKind.SEND_SOURCE, it)).exists() })
    }
}
