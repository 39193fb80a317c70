/*
 * Runs an incoming MMS through its whole life with the platform's side simulated. A WAP push
 * reaches the app's receiver or goes straight to DispositionState.receivePush. The journaled
 * operation then dispatches a download, and the test writes an M-Retrieve.conf into the staged
 * destination and fires the download callback. Finally it checks the NotifyResp.ind that goes out
 * and fires its sent callback. Steps run on WorkManager threads, so the tests poll the journal.
 * Other cases cover malformed and repeated pushes, pruning and journal capacity, cancelled staged
 * writes, retry backoff and expired notifications.
 */
package com.lannerix.jennamessages.mms

import app.mms4.pdu
import app.mms4.pduFrom
import android.Manifest
import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import app.conversation.ConversationListAdapter
import android.content.ContentValues
import app.messaging3.MessageItem
import app.messaging3.ProviderNotice
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.thread.ConversationActivity
import org.robolectric.Robolectric
import com.lannerix.jennamessages.R
import android.content.BroadcastReceiver
import android.content.Context
import com.lannerix.jennamessages.start.StartApp
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.system.ErrnoException
import android.provider.Telephony
import android.telephony.SmsManager
import app.mms.CapacityReached
import app.mms.DeliveryStatus
import app.mms.DispositionState
import app.mms.DownloadMode
import app.mms.ProtocolDelivery
import app.mms.IncomingMmsState
import app.mms.LocalFailure
import app.mms.LocalFailureKind
import app.mms.MmsOperation
import app.mms.PushOutcome
import kotlinx.coroutines.runBlocking
import mms.staging.MmsStagingStore
import mms.staging.MmsWapPushReader
import mms.staging.StagedWriteCallback
import mms.staging.StagingKind
import mms.staging.SuccessOutcome
import mms.staging.WapPushCodec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import access.MessagingAccess
import android.app.role.RoleManager
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingMmsReceiveTest {
    private val app = RuntimeEnvironment.getApplication()
    // The platform names the push's subscription; the app downloads and responds through it.
    @Suppress("DEPRECATION")
    private val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))

    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    /** An M-Notification.ind; by default it expires in 32767 s (relative), [expiry] may replace that. */
    private fun notification(tx: String, vararg expiry: Int = intArrayOf(0x04, 0x81, 0x02, 0x7F, 0xFF)) =
        pdu(0x8C, 0x82, 0x98, tx, 0x8D, 0x92, *pduFrom, 0x8A, 0x80, 0x8E, 0x02, 0x10, 0x00, 0x88, *expiry.toTypedArray(), 0x83, "http://127.0.0.1/mms/$tx")

    /**
     * The downloaded message: the first test finds its transaction R1, its subject Hi, the text
     * part hello and these PNG bytes in the provider.
     */
    private val retrieveConf = pdu(
        0x8C, 0x84, 0x98, "R1", 0x8D, 0x92, 0x85, 0x04, 0x5F, 0, 0, 0, *pduFrom, 0x97, "+15550001111/TYPE=PLMN",
        0x96, "Hi", 0x84, 0xA3, 0x02,
        0x0E, 0x05, 0x03, 0x83, 0x81, 0xEA, 0x8E, "text.txt", "hello".toByteArray(),
        0x08, 0x04, 0xA0, 0x8E, "a.png", png,
    )

    /** The engine's steps run only while the app holds messaging access. */
    @Before
    fun holdMessagingAccess() {
        // Each test starts as holder of ROLE_SMS with every permission in
        // MessagingAccess.REQUIRED_PERMISSIONS granted; the first two tests also grant READ_SMS,
        // and the first also grants READ_CONTACTS.
        shadowOf(app.getSystemService(RoleManager::class.java)).apply { addAvailableRole(RoleManager.ROLE_SMS); addHeldRole(RoleManager.ROLE_SMS) }
        shadowOf(app).grantPermissions(*MessagingAccess.REQUIRED_PERMISSIONS.toTypedArray())
    }

    /**
     * Anything other than a ByteArray, null included, leaves the data extra null; the malformed
     * test then overwrites it with a String.
     */
    private fun push(data: Any?) = Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
        .setType("application/vnd.wap.mms-message").putExtra("data", data as? ByteArray)

    /**
     * Names the subscription under both the legacy extra and the indexed extra; deliver passes 1
     * and 1, and one malformed case passes 1 and 2.
     */
    private fun onSubscriptions(intent: Intent, legacy: Int, indexed: Int) =
        intent.putExtra("subscription", legacy).putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", indexed)

    /**
     * Skips the broadcast receiver and gives receivePush an explicit clock, so a test can place a
     * push days after an earlier one.
     */
    private fun receive(bytes: ByteArray, now: Long = System.currentTimeMillis()) =
        DispositionState.receivePush(app, MmsWapPushReader().read(push(bytes)), now)

    /** Steps run on WorkManager's threads: wait for what they leave. */
    private fun <T> eventually(what: String, get: () -> T?): T {
        // Up to 500 rounds of 20 ms, about 10 s, idling the main looper each round; the first
        // non-null value ends the wait.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("never saw $what")
    }

    /**
     * Returns the journaled operation once it is in [state]; a state passed between two polls is
     * never seen, and the wait then fails.
     */
    private fun await(token: String, state: IncomingMmsState): MmsOperation =
        eventually("$state") { DispositionState.load(app, token)?.takeIf { it.state == state } }

    /**
     * Each row becomes a list of its columns as strings, with rows ordered by _id.
     */
    private fun query(uri: Uri, vararg columns: String) =
        app.contentResolver.query(uri, columns, null, null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
        }

    /**
     * Delivers [bytes] as the platform does: it resolves the default SMS app's WAP_PUSH_DELIVER
     * receiver for the MMS type and sends it an ordered broadcast; returns the final result code.
     */
    private fun deliver(bytes: ByteArray): Int {
        // single() fails unless exactly one receiver in the app's package answers the MMS push
        // action and type.
        val receiver = app.packageManager.queryBroadcastReceivers(push(null).setPackage(app.packageName), 0).single().activityInfo
        var result: Int? = null
        val done = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { result = resultCode }
        }
        // Sent explicitly by class name with RESULT_CANCELED as the starting code; the code that
        // done records is the one left after the app's receiver has run.
        app.sendOrderedBroadcast(onSubscriptions(push(bytes), 1, 1).setClassName(receiver.packageName, receiver.name), null, done, null, Activity.RESULT_CANCELED, null, null)
        return eventually("the receiver's result") { result }
    }

    /** The platform's part of [token]'s dispatched download (M-Retrieve.conf for T1) and, after [stored], its NotifyResp.ind, up to COMPLETE. */
    private fun downloadAndRespond(token: String, stored: () -> Unit = {}): MmsOperation {
        await(token, IncomingMmsState.DOWNLOAD_DISPATCHED)
        val download = eventually("the download") { sms.lastDownloadedMultimediaMessageParams }
        assertEquals("http://127.0.0.1/mms/T1", download.locationUrl)

        // The platform writes the M-Retrieve.conf into the staged destination and fires the
        // callback. StorageManager.openProxyFileDescriptor has no Robolectric shadow, so the bytes
        // go through the provider's write callback directly.
        val store = MmsStagingStore(app)
        // Maps the download's content URI back to its staging route under the app's .mms-staging
        // authority, so the test can open the same file the provider would.
        val route = WapPushCodec.parseStagingUri(download.contentUri, "${app.packageName}.mms-staging")!!
        // With no cancellation signal, the whole conf is written at offset 0 and released before
        // the download callback fires.
        StagedWriteCallback(store, store.openForWrite(route), null).apply {
            onWrite(0, retrieveConf.size, retrieveConf)
            onRelease()
        }
        download.downloadedIntent!!.send(app, Activity.RESULT_OK, null)
        await(token, IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED)
        // The hook runs after the response is dispatched and before its send is confirmed.
        stored()

        // The NotifyResp.ind (status retrieved for T1) goes out from a staged send source.
        val sent = eventually("the NotifyResp.ind") { sms.lastSentMultimediaMessageParams }
        // The staged send source must hold exactly the bytes that buildNotifyResp makes for T1
        // with 0x81.
        assertArrayEquals(DispositionState.buildNotifyResp("T1".toByteArray(), 0x81), store.pduFileFor(WapPushCodec.parseStagingUri(sent.contentUri, "${app.packageName}.mms-staging")!!).readBytes())
        sent.sentIntent!!.send(app, Activity.RESULT_OK, null)
        return await(token, IncomingMmsState.COMPLETE)
    }

    @Test
    fun aPushedNotificationEndsInAStoredMmsWithItsImageAndAddresses() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
        // The inbox is started before the push, so the list checked at the end was built before
        // the thread existed.
        val inbox = StartApp.launch().get()
        // The default SmsManager outlives a test: forget what earlier tests sent through it.
        sms.clearLastDownloadedMultimediaMessageParams()
        sms.clearLastSentMultimediaMessageParams()
        assertEquals(Telephony.Sms.Intents.RESULT_SMS_HANDLED, deliver(notification("T1")))
        val token = DispositionState.loadAll(app).single().token
        val done = downloadAndRespond(token)

        // Exactly one notification is posted, and its text is the subject Hi.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Hi", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val rows = query(Telephony.Mms.CONTENT_URI, "_id", "m_type", "sub", "tr_id", "sub_id")
        // The stored row's _id is the operation's retrievedMessageId, its tr_id is the conf's R1,
        // and its sub_id is 1, the push's subscription.
        assertEquals(listOf(listOf(done.retrievedMessageId.toString(), "132", "Hi", "R1", "1")), rows)
        val parts = query(Telephony.Mms.Part.getPartUriForMessage(rows[0][0]), "_id", "ct", "text")
        // The text part keeps its text in the row; the image part has none, and its bytes are read
        // through its part URI below.
        assertEquals(listOf("text/plain" to "hello", "image/png" to null), parts.map { it[1] to it[2] })
        val image = app.contentResolver.openInputStream(Uri.parse("content://mms/part/${parts[1][0]}"))!!.use { it.readBytes() }
        assertArrayEquals(png, image)
        // The sender comes first, then the conf's recipient, stored without its /TYPE=PLMN suffix.
        assertEquals(
            listOf(listOf("+15551234567", "137"), listOf("+15550001111", "151")),
            query(Telephony.Mms.Addr.getAddrUriForMessage(rows[0][0]), "address", "type"),
        )
        // The inbox the app started with lists the sender's thread, the subject as its snippet.
        val list = inbox.findViewById<RecyclerView>(R.id.conversation_list).adapter as ConversationListAdapter
        assertEquals("+15551234567", eventually("the inbox row") { list.currentList.singleOrNull()?.takeIf { it.snippet == "Hi" } }.title)
    }

    /** Issue 29: an MMS that comes in while its conversation is open leaves no download states notice once complete. */
    @Test
    fun anMmsReceivedInAnOpenConversationLeavesNoStatesNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // A single SMS from the same number gives the inbox one row to tap, so the conversation
        // that opens is the sender's.
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply { put("address", "+15551234567"); put("body", "Photo?") })
        val inbox = StartApp.launch().get()
        Screens.tapOnlyInboxRow(inbox)
        val open = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(inbox).nextStartedActivity).setup().get()
        sms.clearLastDownloadedMultimediaMessageParams()
        sms.clearLastSentMultimediaMessageParams()
        // True once the open conversation lists a message whose text is the conf's hello part.
        val shown = { open.messageAdapter.currentList.any { (it as? MessageItem)?.message?.text == "hello" } }
        // The stored message shows before the platform confirms its response.
        deliver(notification("T1"))
        // Waiting inside the hook checks that the message shows while the operation is still at
        // PROTOCOL_RESPONSE_DISPATCHED.
        downloadAndRespond(DispositionState.loadAll(app).single().token) { Screens.idleUntil(shown) }
        // Both must hold at once: the message is still shown and no ProviderNotice item is left in
        // the list.
        Screens.idleUntil { shown() && open.messageAdapter.currentList.none { it is ProviderNotice } }
    }

    @Test
    fun malformedAndRepeatedPushesAreNotStoredTwice() {
        assertEquals(PushOutcome.Malformed("EMPTY_PAYLOAD"), receive(ByteArray(0)))
        // The String overwrites the null extra, so data is present but is not a byte array.
        assertEquals(PushOutcome.Malformed("INVALID_PAYLOAD_TYPE"), DispositionState.receivePush(app, MmsWapPushReader().read(push(null).putExtra("data", "x")), 1L))
        // Same opening as a notification, cut short right after the transaction id.
        assertTrue(receive(pdu(0x8C, 0x82, 0x98, "T9")) is PushOutcome.Malformed)
        // Subscriptions named twice must agree.
        assertTrue(DispositionState.receivePush(app, MmsWapPushReader().read(onSubscriptions(push(notification("T8")), 1, 2)), 1L) is PushOutcome.Malformed)

        // The receiver: a push read but not stored is not handled; a repeated one is, once stored.
        assertEquals(4, deliver(ByteArray(0)))
        assertEquals(Telephony.Sms.Intents.RESULT_SMS_HANDLED, deliver(notification("T2")))
        // The second T2 is also reported as handled, yet the provider still holds a single MMS
        // row.
        assertEquals(Telephony.Sms.Intents.RESULT_SMS_HANDLED, deliver(notification("T2")))
        assertEquals(1, query(Telephony.Mms.CONTENT_URI, "_id").size)
    }

    @Test
    fun completedOperationsArePrunedAfterAWeekAndAFullJournalRefusesPushes() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        val token = (receive(notification("T5"), now) as PushOutcome.Accepted).operation.token
        // Completed as a manual retrieval that needs no response (the shortest valid way there).
        val dispatched = await(token, IncomingMmsState.DOWNLOAD_DISPATCHED)
        DispositionState.finishOperation(app, dispatched.copy(downloadMode = DownloadMode.MANUAL, retrievedMessageId = dispatched.placeholderMessageId, deliveryStatus = DeliveryStatus.NO_RESPONSE_REQUIRED), ProtocolDelivery.RESPONSE_SENT, now)
        // A day later, the completed operation still marks the same transaction as a duplicate.
        assertTrue(receive(notification("T5"), now + day) is PushOutcome.Duplicate)
        // A week on, the completed operation is gone: the same push starts afresh.
        assertTrue(receive(notification("T5"), now + 8 * day) is PushOutcome.Accepted)

        // 256 operations, none complete: the journal takes no more.
        val template = DispositionState.load(app, token)!!
        // Here apply is Kotlin's scope function on the editor, and commit writes all 255 records
        // synchronously before the next receive.
        app.getSharedPreferences("incoming_mms_operations", 0).edit().apply {
            repeat(255) { val t = "%064x".format(it); putString("record_$t", DispositionState.formatOperationRecord(template.copy(token = t))) }
        }.commit()
        // The 255 written records plus T5's fresh operation make 256, so T6 is refused with
        // CapacityReached.
        assertEquals(PushOutcome.NotStored(CapacityReached), receive(notification("T6"), now + 8 * day))
    }

    @Test
    fun aDownloadCancelledWhileStagedIsRetriedNotStored() {
        val operation = await((receive(notification("T7")) as PushOutcome.Accepted).operation.token, IncomingMmsState.DOWNLOAD_DISPATCHED)
        val attempt = operation.contentLocation.token.value
        val store = MmsStagingStore(app)
        val route = WapPushCodec.parseStagingUri(WapPushCodec.buildStagingUri(app, StagingKind.DOWNLOAD_DESTINATION, attempt), "${app.packageName}.mms-staging")!!
        val signal = CancellationSignal()
        // The signal is cancelled before any byte is written, so onWrite throws ErrnoException and
        // no conf reaches the destination.
        StagedWriteCallback(store, store.openForWrite(route), signal).apply {
            signal.cancel()
            assertThrows(ErrnoException::class.java) { onWrite(0, retrieveConf.size, retrieveConf) }
            onRelease()
        }
        // The platform then reports success anyway; with no valid M-Retrieve.conf staged, the
        // operation becomes retryable with a malformed-conf failure and no message is stored.
        DispositionState.handleDownloadCallback(app, attempt, SuccessOutcome, System.currentTimeMillis())
        val retried = await(operation.token, IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE)
        assertEquals(LocalFailure(LocalFailureKind.MALFORMED_RETRIEVE_CONF), retried.failure)
    }

    @Test
    fun failedDownloadsRetryWithBackoffUntilTheyWaitForAManualRetry() = runBlocking {
        val now = System.currentTimeMillis()
        val token = (receive(notification("T3"), now) as PushOutcome.Accepted).operation.token
        var operation = await(token, IncomingMmsState.DOWNLOAD_DISPATCHED)
        // Reports an IO error for the operation's current attempt token at time [at]; the !!
        // expects the handler to return the updated operation.
        val fail = { op: MmsOperation, at: Long ->
            DispositionState.handleDownloadCallback(app, op.contentLocation.token.value, mms.staging.ErrorOutcome(mms.staging.PlatformCode.IO_ERROR, 5, null), at)!!
        }
        operation = fail(operation, now)
        assertEquals(IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE, operation.state)
        // The first failure schedules the retry 60 s after the failure time.
        assertEquals(now + 60_000L, operation.expiryMillis)
        // Before its retry time a step only waits; after it, the download goes out again.
        assertEquals(IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE, DispositionState.process(app, token, now + 1_000L)!!.state)
        operation = DispositionState.process(app, token, now + 60_000L)!!
        assertEquals(IncomingMmsState.DOWNLOAD_DISPATCHED to 1, operation.state to operation.contentLocation.backoffStep)
        // Each round fails the attempt and then processes at its returned retry time, so four more
        // retries go out; the sixth failure, next, ends the automatic retries.
        repeat(4) { operation = DispositionState.process(app, token, fail(operation, now).expiryMillis!!)!! }
        operation = fail(operation, now)
        assertEquals(IncomingMmsState.AWAITING_MANUAL_RETRY, operation.state)

        // A notification whose expiry (here 1 s after the epoch) has passed is not downloaded at all.
        val expired = (receive(notification("T4", 0x03, 0x80, 0x01, 0x01), now) as PushOutcome.Accepted).operation
        val waiting = await(expired.token, IncomingMmsState.AWAITING_MANUAL_RETRY)
        assertEquals(LocalFailure(LocalFailureKind.EXPIRED), waiting.failure)
    }
}
