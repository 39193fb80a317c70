/*
 * Exercises the message pipeline under Robolectric, with rows kept through AiDatabase's message
 * DAO. A classification worker sends a row to the server and writes back its category, entities
 * and send time. A backfill worker imports the inbox, a reconciliation worker requeues unsent
 * rows, and the home screen shows the newest code. Most tests run workers directly through
 * TestListenableWorkerBuilder; others wait on unique work the app queues itself, named ai-classify
 * plus the row id, ai-backfill and ai-reconciliation. Tests that reach the server sign in first.
 */
package com.lannerix.jennamessages.ai

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentValues
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.ai.store.AiReceivedMessageEntity
import app.ai.store.AiSupport
import app.mms4.MmsUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.receivers.SmsTestSupport.deliverSms
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.start.StartApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AiDatabase.getInstance(app).getMessageDao()
    private val minute = 60_000L

    /**
     * Every row shares one address; only the thread, timestamp and body vary between the rows the
     * tests build.
     */
    private fun row(threadId: Long, at: Long, body: String) =
        AiReceivedMessageEntity(threadId = threadId, timestampMillis = at, address = "+15550100", body = body)

    /**
     * Runs the worker once on the calling coroutine with the row id as input and returns its
     * result; nothing is enqueued with WorkManager.
     */
    private suspend fun classify(id: Long): ListenableWorker.Result =
        TestListenableWorkerBuilder<SmsClassificationWorker>(app).setInputData(workDataOf("message_row_id" to id)).build().doWork()

    /**
     * Polls for up to 10 s, idling the main looper each round so posted callbacks and observers
     * run. It throws with the given label when time runs out.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun receivedSmsEndsClassifiedThroughTheWorkerAndTheServer() = runBlocking {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token", null))
        grantMessagingAccess()
        deliverSms()
        // Reads the thread the delivered SMS was stored under in the provider, so the DAO lookup
        // below searches that same thread.
        val thread = app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("thread_id"), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        // single fails if the body was recorded zero or several times, so this also checks that
        // the delivery stored exactly one row.
        val id = dao.getRecentPreceding(thread, Long.MAX_VALUE).single { it.body == "How are you?" }.id
        val work = WorkManager.getInstance(app)
        // The worker is not run by hand here: the unique work queued for this row id must finish,
        // covering the path from delivery through the worker.
        waitUntil("classification") { work.getWorkInfosForUniqueWork("ai-classify-$id").get().single().state.isFinished }
        val stored = dao.getById(id)!!
        assertEquals("personal" to "+31641600986", stored.category to stored.address)
        assertTrue(stored.actionRequired)
        // A set sentToBackendAtMillis marks the row as sent. The retry test checks that it stays
        // null when the send fails.
        assertNotNull(stored.sentToBackendAtMillis)
    }

    @Test
    fun serverFindsTheCodeAndThreadContextStopsAtAGapOfThirtyMinutes() = runBlocking {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token", null))
        // insert returns the new row id, which becomes the worker's input.
        val code = dao.insert(row(601, System.currentTimeMillis(), "Your verification code is 482913. Do not share it."))
        assertEquals(ListenableWorker.Result.success(), classify(code))
        // entitiesJson is a JSON object whose code key holds the extracted code.
        assertEquals("otp" to "482913", dao.getById(code)!!.let { it.category to JSONObject(it.entitiesJson!!).getString("code") })
        val ten = System.currentTimeMillis()
        // Gaps of 10 and 25 min keep the order text as context; a gap of exactly 30 min drops it.
        for ((thread, orderGap) in listOf(701L to 25L, 702L to 30L)) {
            // Thread 701 gets the order text at ten minus 35 min and thread 702 at ten minus 40
            // min. Walking back from the reply at ten, the first gap is 10 min in both, and the
            // second is 25 or 30 min.
            dao.insert(row(thread, ten - (10 + orderGap) * minute, "Your order has shipped"))
            dao.insert(row(thread, ten - 10 * minute, "sounds good"))
        }
        val kept = dao.insert(row(701, ten, "ok see you then"))
        val dropped = dao.insert(row(702, ten, "ok see you then"))
        assertEquals(ListenableWorker.Result.success(), classify(kept))
        assertEquals(ListenableWorker.Result.success(), classify(dropped))
        // The shipping text kept as context makes the reply shopping; without that context the
        // same reply is personal.
        assertEquals("shopping", dao.getById(kept)!!.category)
        assertEquals("personal", dao.getById(dropped)!!.category)
    }

    @Test
    fun signedOutOrUnreachableServerRetriesAndAMissingRowIdFails() = runBlocking {
        FirebaseAuth.getInstance().signOut()
        val id = dao.insert(row(611, System.currentTimeMillis(), "Your bank account was debited $20.00"))
        // Signed out, the worker asks to retry rather than fail, and the row stays unsent.
        assertEquals(ListenableWorker.Result.retry(), classify(id))
        assertNull(dao.getById(id)!!.sentToBackendAtMillis)
        // With no message_row_id in its input, the worker fails outright instead of retrying.
        val missing = TestListenableWorkerBuilder<SmsClassificationWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.failure(), missing)
        // Signed in but the server can't be reached: retried, still unsent.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token", null))
        // The server address is read from a system property; the old value is put back in finally
        // so that later tests see it again.
        val server = System.getProperty(MmsUtils.SERVER_URL_PROPERTY)
        // An address the worker cannot connect to, so the send fails and retry is expected.
        System.setProperty(MmsUtils.SERVER_URL_PROPERTY, "http://127.0.0.1:1")
        try {
            assertEquals(ListenableWorker.Result.retry(), classify(id))
        } finally {
            System.setProperty(MmsUtils.SERVER_URL_PROPERTY, server)
        }
        assertNull(dao.getById(id)!!.sentToBackendAtMillis)
    }

    @Test
    fun backfillImportsTheInboxOnce() = runBlocking {
        // The start's own backfill runs on a worker thread: let its run end (READ_SMS is not granted yet, so it
        // asks to retry), then stop it, so that only this test's runs import.
        val work = WorkManager.getInstance(app)
        var waits = 0
        // Waits up to 500 rounds of 20 ms, about 10 s, while any ai-backfill run has not yet been
        // attempted or is still running.
        while (waits++ < 500 && work.getWorkInfosForUniqueWork("ai-backfill").get()
                .any { it.runAttemptCount == 0 || it.state == WorkInfo.State.RUNNING }) Thread.sleep(20)
        // result.get() blocks until the cancel is applied, so the app's own run cannot import
        // after the permission is granted below.
        work.cancelUniqueWork("ai-backfill").result.get()
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // Every row goes to thread 901 and is dated at insert time.
        fun sms(uri: android.net.Uri, body: String, type: Int) = app.contentResolver.insert(uri, ContentValues().apply {
            put(Telephony.Sms.THREAD_ID, 901L); put(Telephony.Sms.ADDRESS, "+15550199"); put(Telephony.Sms.BODY, body)
            put(Telephony.Sms.DATE, System.currentTimeMillis()); put(Telephony.Sms.TYPE, type)
        })
        sms(Telephony.Sms.Inbox.CONTENT_URI, "Your order has shipped", Telephony.Sms.MESSAGE_TYPE_INBOX)
        // A sent message in the same thread. The import leaves it out, as the check on imported
        // bodies shows.
        sms(Telephony.Sms.CONTENT_URI, "a sent reply", Telephony.Sms.MESSAGE_TYPE_SENT)
        val backfill = { runBlocking { TestListenableWorkerBuilder<AiBackfillWorker>(app).build().doWork() } }
        assertEquals(ListenableWorker.Result.success(), backfill())
        // Inserted after the first run. The second run succeeds without importing it, which is
        // what makes the backfill a one-time import.
        sms(Telephony.Sms.Inbox.CONTENT_URI, "after the backfill", Telephony.Sms.MESSAGE_TYPE_INBOX)
        assertEquals(ListenableWorker.Result.success(), backfill())
        val imported = dao.getRecentPreceding(901, Long.MAX_VALUE)
        assertEquals(listOf("Your order has shipped"), imported.map { it.body })
        // Importing a row also queues classification work under that row's id.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ai-classify-${imported[0].id}").get().isEmpty())
    }

    @Test
    fun theStartQueuesBackfillAndReconciliationWhichRequeuesTheDaysUnsentRows() = runBlocking {
        val work = WorkManager.getInstance(app)
        // This test queues neither unique work itself, so both come from the app's start.
        assertFalse(work.getWorkInfosForUniqueWork("ai-backfill").get().isEmpty())
        assertFalse(work.getWorkInfosForUniqueWork("ai-reconciliation").get().isEmpty())
        val now = System.currentTimeMillis()
        val recent = dao.insert(row(801, now - 60 * minute, "unsent today"))
        // One row is an hour old and one is 48 h old; only the first falls within the day that
        // reconciliation requeues.
        val old = dao.insert(row(801, now - 48 * 60 * minute, "unsent two days ago"))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<AiReconciliationWorker>(app).build().doWork())
        assertFalse(work.getWorkInfosForUniqueWork("ai-classify-$recent").get().isEmpty())
        // No unique work under the old row's id means it was not requeued.
        assertTrue(work.getWorkInfosForUniqueWork("ai-classify-$old").get().isEmpty())
    }

    @Test
    fun homeScreenShowsTheNewestCodeOfTheDayAndCopiesIt() = runBlocking {
        FirebaseAuth.getInstance().signOut()
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val now = System.currentTimeMillis()
        // Builds a row already classified as otp and marked sent, with its code in entitiesJson,
        // so the card can find it without any worker running.
        val otp = { at: Long, code: String -> row(621, at, "Code $code").copy(category = "otp", title = "Verification code", entitiesJson = "{\"code\":\"$code\"}", sentToBackendAtMillis = at) }
        // 25 h old, so it falls outside the 24 h window and is never shown.
        dao.insert(otp(now - 25 * 60 * minute, "111222"))
        dao.insert(otp(now, "735210"))
        val activity = StartApp.launch().get()
        val card = activity.findViewById<View>(R.id.otp_card)
        waitUntil("the code card") { card.visibility == View.VISIBLE }
        assertEquals("735210", activity.findViewById<TextView>(R.id.otp_code).text.toString())
        // The day's codes come from a window of 24 h: the 25 h old code is left out.
        val day = dao.getRecentOtps(now - 24 * 60 * minute).map { it.body }
        assertTrue("Code 735210" in day && "Code 111222" !in day)
        // Signed out, the sign-in prompt shows alongside the code card.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sign_in_prompt).visibility)
        activity.findViewById<View>(R.id.otp_copy_button).performClick()
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!
        assertEquals("735210", clip.getItemAt(0).text.toString())
        // Copying the code also hides the card.
        assertEquals(View.GONE, card.visibility)
        // A change in the SMS provider reloads the card.
        dao.insert(otp(now + 1, "904417"))
        app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply { put(Telephony.Sms.BODY, "Code 904417") })
        waitUntil("the new code") { card.visibility == View.VISIBLE }
        assertEquals("904417", activity.findViewById<TextView>(R.id.otp_code).text.toString())
    }
}
