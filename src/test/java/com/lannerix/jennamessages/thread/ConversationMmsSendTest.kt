package com.lannerix.jennamessages.thread

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import app.draft.DispatchState
import app.draft.Operation
import app.draft.RecoveryStore
import app.mms4.MmsPart
import app.mms4.PduParser
import app.mms4.SendRequest
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.receivers.SmsTestSupport.withSims
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.util.concurrent.CountDownLatch
import mms.staging.MmsStagingRoute
import mms.staging.MmsStagingStore
import mms.staging.StagingKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Issue 11: an MMS sent from the conversation screen, staged, handed to the platform and settled by its callback. */
@RunWith(RobolectricTestRunner::class)
class ConversationMmsSendTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * One SIM (subscription 1) with the carrier's default config; then the inbox's only thread is opened (handed to
     * [created] once created) and loaded (its controller, so a test can leave it).
     */
    private fun openThread(created: (ConversationActivity) -> Unit = {}): ActivityController<ConversationActivity> {
        withSims()
        val main = StartApp.launch().get()
        Screens.tapOnlyInboxRow(main)
        return Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(main).nextStartedActivity).create()
            .also { created(it.get()) }.start().postCreate(null).resume().visible()
            .also { screen -> Screens.idleUntil { screen.get().currentDraftKey != null } }
    }

    /**
     * Types [text], sends, and returns the M-Send.req handed to the platform with its callback; [stepwise], the
     * screen's tasks run one at a time and no further once the platform has it, before the screen takes the outcome.
     */
    private fun send(screen: Activity, text: String, stepwise: Boolean = false): Pair<SendRequest, SmsManager> {
        val button = screen.findViewById<View>(R.id.send_button)
        val input = screen.findViewById<EditText>(R.id.composer_input)
        Screens.idleUntil { input.isEnabled }
        input.setText(text)
        Screens.idleUntil { button.isEnabled }
        val manager = app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)
        val earlier = shadowOf(manager).lastSentMultimediaMessageParams
        button.performClick()
        val handed = { shadowOf(manager).lastSentMultimediaMessageParams.let { it != null && it !== earlier } }
        if (stepwise) {
            val looper = shadowOf(android.os.Looper.getMainLooper())
            val deadline = System.currentTimeMillis() + 5000
            while (!handed()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
            }
        } else {
            Screens.idleUntil(handed)
        }
        val token = shadowOf(manager).lastSentMultimediaMessageParams.contentUri.lastPathSegment!!
        val staged = MmsStagingStore(app).pduFileFor(MmsStagingRoute(StagingKind.SEND_SOURCE, token)).readBytes()
        return PduParser(staged, true).parse() as SendRequest to manager
    }

    @Suppress("UNCHECKED_CAST")
    private fun parts(pdu: SendRequest) = pdu.body.parts as List<MmsPart>

    /** The attach sheet's image row, then the platform's picker returns a 16x16 JPEG (returned), which reads once [held] opens. */
    private fun pick(screen: Activity, held: CountDownLatch = CountDownLatch(0)): ByteArray {
        val jpeg = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(16, 16, 1), "jpg", it) }.toByteArray()
        val picked = Uri.parse("content://media.test/images/1")
        shadowOf(app.contentResolver).registerInputStream(picked, object : FilterInputStream(ByteArrayInputStream(jpeg)) {
            override fun read(b: ByteArray, off: Int, len: Int): Int = held.await().let { super.read(b, off, len) }
        })
        screen.findViewById<View>(R.id.add_attachment_frame).performClick()
        Screens.idleUntil { true }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.attach_image).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        return jpeg
    }

    /** The platform's part: the send's callback PendingIntent fired with [result] and the MMSC's M-Send.conf (Ok) for [transaction]. */
    private fun callback(manager: SmsManager, result: Int, transaction: String) {
        val conf = byteArrayOf(0x8C.toByte(), 0x81.toByte(), 0x98.toByte()) + transaction.toByteArray() +
            byteArrayOf(0, 0x8D.toByte(), 0x92.toByte(), 0x92.toByte(), 0x80.toByte(), 0x8B.toByte()) + "m-1".toByteArray() + byteArrayOf(0)
        val intent = Intent(shadowOf(shadowOf(manager).lastSentMultimediaMessageParams.sentIntent).savedIntent)
        sendOrdered(intent.putExtra(SmsManager.EXTRA_MMS_DATA, conf), result)
    }

    /** "thread|box" of the MMS row sent under [transaction]. */
    private fun row(transaction: String): String =
        app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("thread_id", "msg_box"), "tr_id = ?", arrayOf(transaction), null)!!
            .use { it.moveToFirst(); "${it.getLong(0)}|${it.getInt(1)}" }

    private val group = setOf("+15550001111", "+15550002222")

    /** Issue 29: once the settled MMS releases the composer, the status line no longer says it is still being sent. */
    private fun assertReleasedWithoutOutstandingLine(screen: ConversationActivity) {
        Screens.idleUntil { !screen.directMmsOwnershipBlocked && screen.findViewById<View>(R.id.composer_input).isEnabled }
        assert(app.getString(R.string.composer_message_outstanding) !in StartApp.texts(screen.window.decorView))
    }

    /** [screen]'s preview shows its composer image. */
    private fun previewShown(screen: Activity) =
        (screen.findViewById<android.view.ViewGroup>(R.id.image_preview_frame).getChildAt(0) as? android.widget.ImageView)?.drawable != null

    /** The inbox's one thread: a group MMS received from both members. */
    private fun groupThread(): Long {
        val thread = Telephony.Threads.getOrCreateThreadId(app, group)
        val id = app.contentResolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            put("thread_id", thread); put("msg_box", 1); put("m_type", 132); put("date", System.currentTimeMillis() / 1000)
        })!!.lastPathSegment
        for ((address, type) in listOf("+15550001111" to 137, "+15550002222" to 151)) {
            app.contentResolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put("address", address); put("type", type) })
        }
        return thread
    }

    @Test
    fun aTextToAGroupGoesOutAsOneMmsToEveryRecipientAndItsCallbackMarksItSent() {
        val thread = groupThread()
        val screen = openThread()

        val (pdu, manager) = send(screen.get(), "Lunch at noon?")
        assertEquals(group.map { "$it/TYPE=PLMN" }.toSet(), pdu.headers.getHeaderFields(0x97)!!.map { String(it.textBytes()) }.toSet())
        assertEquals("Lunch at noon?", String(parts(pdu).single { String(it.contentType) == "text/plain" }.data))
        val transaction = String(pdu.headers.getByteArrayHeader(0x98)!!)
        assertEquals("$thread|${Telephony.Mms.MESSAGE_BOX_OUTBOX}", row(transaction))
        // The sent text leaves the composer.
        val input = screen.get().findViewById<EditText>(R.id.composer_input)
        Screens.idleUntil { input.text.isEmpty() }

        callback(manager, Activity.RESULT_OK, transaction)
        Screens.idleUntil { row(transaction) == "$thread|${Telephony.Mms.MESSAGE_BOX_SENT}" }
        // Leaving keeps no MMS draft of it, and the reopened thread's composer is empty.
        screen.pause().stop().destroy()
        val back = Robolectric.buildActivity(ConversationActivity::class.java, screen.intent).setup().get().findViewById<EditText>(R.id.composer_input)
        Screens.idleUntil { back.isEnabled }
        assertEquals("", back.text.toString())
        val drafts = app.contentResolver.query(Telephony.Mms.CONTENT_URI, null, "msg_box = ${Telephony.Mms.MESSAGE_BOX_DRAFTS} AND thread_id = $thread", null, null)!!
        assertEquals(0, drafts.use { it.count })
    }

    @Test
    fun aPickedImageGoesToItsOneRecipientAsMmsAndAFailedCallbackNotifies() {
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "+15550001111"); put("body", "Send me the photo"); put("date", System.currentTimeMillis())
        })
        val thread = Telephony.Threads.getOrCreateThreadId(app, "+15550001111")
        val screen = openThread().get()
        val jpeg = pick(screen)

        val (pdu, manager) = send(screen, "Here it is")
        assertEquals(listOf("+15550001111/TYPE=PLMN"), pdu.headers.getHeaderFields(0x97)!!.map { String(it.textBytes()) })
        assertEquals(jpeg.toList(), parts(pdu).single { String(it.contentType) == "image/jpeg" }.data.toList())
        val transaction = String(pdu.headers.getByteArrayHeader(0x98)!!)
        assertEquals("$thread|${Telephony.Mms.MESSAGE_BOX_OUTBOX}", row(transaction))

        callback(manager, SmsManager.MMS_ERROR_IO_ERROR, transaction)
        Screens.idleUntil { row(transaction) == "$thread|${Telephony.Mms.MESSAGE_BOX_FAILED}" }
        assertReleasedWithoutOutstandingLine(screen)
        assertEquals(listOf("Message not sent"),
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString("android.title") })
    }

    /** Issue 21: once the first MMS is settled sent, the screen sends the next one to the same recipient. */
    @Test
    fun aSecondMmsToTheSameRecipientGoesOutOnceTheFirstIsSent() {
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "+15550001111"); put("body", "Two photos?"); put("date", System.currentTimeMillis())
        })
        val screen = openThread().get()
        pick(screen)
        val (first, manager) = send(screen, "One")
        val transaction = String(first.headers.getByteArrayHeader(0x98)!!)
        callback(manager, Activity.RESULT_OK, transaction)
        Screens.idleUntil { row(transaction).endsWith("|${Telephony.Mms.MESSAGE_BOX_SENT}") }
        assertReleasedWithoutOutstandingLine(screen)

        pick(screen)
        val (second, _) = send(screen, "Two")
        assertEquals("Two", String(parts(second).single { String(it.contentType) == "text/plain" }.data))
        assert(String(second.headers.getByteArrayHeader(0x98)!!) != transaction)
    }

    /** Issue 21: Send waits while a picked image is still read; then text and image leave together as one MMS. */
    @Test
    fun sendWaitsForAPickedImageStillLoadingAndBothLeaveTogether() {
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "+15550001111"); put("body", "And the photo?"); put("date", System.currentTimeMillis())
        })
        val screen = openThread().get()
        val button = screen.findViewById<View>(R.id.send_button)
        screen.findViewById<EditText>(R.id.composer_input).setText("Here")
        Screens.idleUntil { button.isEnabled }
        val read = CountDownLatch(1)
        val jpeg = pick(screen, read)
        assertEquals(false, button.isEnabled)
        read.countDown()

        val (pdu, _) = send(screen, "Here")
        assertEquals(jpeg.toList(), parts(pdu).single { String(it.contentType) == "image/jpeg" }.data.toList())
        assertEquals("Here", String(parts(pdu).single { String(it.contentType) == "text/plain" }.data))
        assertEquals(null, shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)).lastSentMultipartTextMessageParams)
    }

    @Test
    fun aPickedImageAndTextGoToEveryGroupRecipientAsOneMmsWhichItsCallbackMarksSent() {
        val thread = groupThread()
        val screen = openThread().get()
        // Once the thread's draft is loaded, a 16x16 JPEG is picked.
        Screens.idleUntil { screen.sendStartJob?.isActive == false }
        val jpeg = pick(screen)
        // The preview shows the picked image.
        val preview = screen.findViewById<android.view.ViewGroup>(R.id.image_preview_frame)
        Screens.idleUntil { previewShown(screen) }

        val (pdu, manager) = send(screen, "Here it is")
        assertEquals(group.map { "$it/TYPE=PLMN" }.toSet(), pdu.headers.getHeaderFields(0x97)!!.map { String(it.textBytes()) }.toSet())
        assertEquals("Here it is", String(parts(pdu).single { String(it.contentType) == "text/plain" }.data))
        assertEquals(jpeg.toList(), parts(pdu).single { String(it.contentType) == "image/jpeg" }.data.toList())
        val transaction = String(pdu.headers.getByteArrayHeader(0x98)!!)
        assertEquals("$thread|${Telephony.Mms.MESSAGE_BOX_OUTBOX}", row(transaction))
        // The sent text and image leave the composer.
        Screens.idleUntil { screen.findViewById<EditText>(R.id.composer_input).text.isEmpty() && preview.childCount == 0 }

        callback(manager, Activity.RESULT_OK, transaction)
        Screens.idleUntil { row(transaction) == "$thread|${Telephony.Mms.MESSAGE_BOX_SENT}" }
    }

    /** Issue 32: a group screen turned with a picked image and a typed text keeps both, and one tap sends them as one MMS. */
    @Test
    fun aGroupScreenTurnedBeforeSendingKeepsItsPickedImageAndText() {
        groupThread()
        val screen = openThread()
        Screens.idleUntil { screen.get().sendStartJob?.isActive == false }
        val jpeg = pick(screen.get())
        Screens.idleUntil { previewShown(screen.get()) }
        screen.get().findViewById<EditText>(R.id.composer_input).setText("Here it is")
        screen.recreate()
        Screens.idleUntil { previewShown(screen.get()) && screen.get().findViewById<View>(R.id.send_button).isEnabled }
        assertEquals("Here it is", screen.get().findViewById<EditText>(R.id.composer_input).text.toString())
        val (pdu, _) = send(screen.get(), "Here it is")
        assertEquals(mapOf("text/plain" to "Here it is".toByteArray().toList(), "image/jpeg" to jpeg.toList()),
            parts(pdu).associate { String(it.contentType) to it.data.toList() })
    }

    /**
     * Issue 29: the phone turned (the screen recreated) while a picked image and a text go out as an MMS; once its
     * Sent callback has come, the recreated composer is released and holds no sent text.
     */
    private fun turnedDuringImageSend(screen: ActivityController<ConversationActivity>): SmsManager {
        Screens.idleUntil { screen.get().sendStartJob?.isActive == false }
        pick(screen.get())
        val (pdu, manager) = send(screen.get(), "Here it is", stepwise = true)
        val transaction = String(pdu.headers.getByteArrayHeader(0x98)!!)
        screen.recreate()
        callback(manager, Activity.RESULT_OK, transaction)
        Screens.idleUntil { row(transaction).endsWith("|${Telephony.Mms.MESSAGE_BOX_SENT}") }
        val input = screen.get().findViewById<EditText>(R.id.composer_input)
        Screens.idleUntil { input.isEnabled && app.getString(R.string.composer_message_outstanding) !in StartApp.texts(screen.get().window.decorView) }
        assertEquals("", input.text.toString())
        return manager
    }

    @Test
    fun aDirectScreenTurnedDuringAnImageSendTakesTheNextTextOnceSent() {
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "+15550001111"); put("body", "Photo?"); put("date", System.currentTimeMillis())
        })
        val screen = openThread()
        val manager = turnedDuringImageSend(screen)
        screen.get().findViewById<EditText>(R.id.composer_input).setText("Got it?")
        Screens.idleUntil { screen.get().findViewById<View>(R.id.send_button).isEnabled }
        screen.get().findViewById<View>(R.id.send_button).performClick()
        Screens.idleUntil { shadowOf(manager).lastSentMultipartTextMessageParams?.parts == listOf("Got it?") }
    }

    @Test
    fun aGroupScreenTurnedDuringAnImageSendTakesTheNextTextOnceSent() {
        groupThread()
        val screen = openThread()
        turnedDuringImageSend(screen)
        val (next, _) = send(screen.get(), "Got it?")
        assertEquals(listOf("text/plain" to "Got it?"), parts(next).map { String(it.contentType) to String(it.data) })
    }

    /** Issue 13: a recorded voice memo leaves as an MMS carrying the recording. */
    @Test
    fun aRecordedVoiceMemoGoesOutAsAnMmsWithItsAudio() {
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "+15550001111"); put("body", "Say it"); put("date", System.currentTimeMillis())
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = openThread().get()
        screen.startVoiceRecording()
        val sound = ByteArray(2048) { 7 }
        app.cacheDir.listFiles { file -> file.name.startsWith("composer_audio_") }!!.single().writeBytes(sound)
        screen.findViewById<View>(R.id.voice_memo_button).performClick()
        Screens.idleUntil { screen.findViewById<View>(R.id.audio_draft_panel).visibility == View.VISIBLE }

        val (pdu, _) = send(screen, "Listen")
        assertEquals(sound.toList(), parts(pdu).single { String(it.contentType) == "audio/3gpp" }.data.toList())
    }

    @Test
    fun openingAThreadWithAnInterruptedMmsHandsItToRecoveryWhichFinishesIt() {
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "+15550001111"); put("body", "Did it go?"); put("date", System.currentTimeMillis())
        })
        val thread = Telephony.Threads.getOrCreateThreadId(app, "+15550001111")
        // An MMS whose M-Send.conf was journaled, but the process stopped before its row was marked sent.
        val key = "d".repeat(32)
        val id = app.contentResolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            put("msg_box", Telephony.Mms.MESSAGE_BOX_OUTBOX); put("thread_id", thread); put("tr_id", "jm-$key"); put("sub_id", 1)
        })!!.lastPathSegment!!.toLong()
        val now = System.currentTimeMillis()
        RecoveryStore(app).start(Operation(key, id, thread, 1, "jm-$key", DispatchState.FINALIZE_SENT_PENDING, key, 1, now, now, null, null, "m-1"))
        val statuses = mutableListOf<String>()
        // The load may already have shown its status when the screen is created, so the line is read then and followed after.
        val screen = openThread { screen ->
            val status = screen.findViewById<TextView>(R.id.status_text)
            statuses += status.text.toString()
            status.doAfterTextChanged { text -> statuses += text.toString() }
        }.get()
        // Recovery finishes the row: it is marked sent before the operation ends COMPLETE.
        Screens.idleUntil { row("jm-$key") == "$thread|${Telephony.Mms.MESSAGE_BOX_SENT}" && RecoveryStore(app).find(key)!!.state == DispatchState.COMPLETE }
        // The composer was blocked while the operation owned the thread, and is released (Issue 29) once it is complete.
        assertReleasedWithoutOutstandingLine(screen)
        assert(app.getString(R.string.composer_message_outstanding) in statuses)
    }
}
