/*
 * Tests how PruneReport builds one conversation from Robolectric's SMS and MMS provider tables. It
 * covers date separators and time order, MMS sender and direction, delivery report counts, read
 * marking, grouping by sender and minute, change notification, and the incoming MMS journal kept
 * in the "incoming_mms_operations" preferences. Helpers insert provider rows and read the SMS
 * thread_id back, so MMS rows join the same thread. load runs loadConversation blocking and casts
 * to ContentState, so any other state fails the test. One test launches the app and opens the
 * thread through the inbox to see the notices on screen.
 */
package app.messaging3

import android.content.ContentValues
import android.net.Uri
import app.mms.receipts.MmsReceiptState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import com.lannerix.jennamessages.thread.ConversationActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ConversationLoaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val peer = "+15550001111"
    private val day = 86_400_000L
    /**
     * 09:00 yesterday in local time, so the offsets of a few hours used below stay on yesterday's
     * date.
     */
    private val yesterday = LocalDate.now().minusDays(1).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun insert(uri: String, vararg values: Pair<String, Any?>): Long {
        val row = ContentValues()
        // ContentValues.put is overloaded by type. Longs and Ints keep their integer type, and
        // anything else goes in as a String or null.
        for ((key, value) in values) when (value) {
            is Long -> row.put(key, value)
            is Int -> row.put(key, value)
            else -> row.put(key, value as String?)
        }
        // The provider returns the new row's URI, whose last segment is its id.
        return resolver.insert(Uri.parse(uri), row)!!.lastPathSegment!!.toLong()
    }

    private fun sms(box: String, body: String, date: Long): Long {
        val id = insert("content://sms/$box", "address" to peer, "body" to body, "date" to date)
        // The provider assigns thread_id from the address, so it is read back for the MMS rows
        // added to the thread later.
        resolver.query(Uri.parse("content://sms/$id"), arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); return it.getLong(0) }
    }

    /** An MMS of [thread] with its addresses (address to PDU header code) and an optional text part. */
    private fun mms(thread: Long, box: Int, type: Int, date: Long, text: String?, vararg addresses: Pair<String, Int>, extra: Array<Pair<String, Any?>> = emptyArray()): Long {
        // MMS dates are stored in seconds, so milliseconds are divided by 1000. The extra columns
        // are spread after the base ones.
        val id = insert("content://mms", "thread_id" to thread, "msg_box" to box, "m_type" to type, "date" to date / 1000, "v" to 18, *extra)
        for ((address, header) in addresses) insert("content://mms/$id/addr", "address" to address, "type" to header, "charset" to 106)
        if (text != null) insert("content://mms/$id/part", "ct" to "text/plain", "text" to text, "seq" to 0)
        return id
    }

    /**
     * The change listener is empty here, as only the loaded rows are checked.
     */
    private fun load(thread: Long) = runBlocking { PruneReport(app) {}.loadConversation(thread) } as ContentState

    @Test
    fun smsAndMmsComeInTimeOrderUnderTheirDateHeaders() {
        val thread = sms("inbox", "Hello", yesterday)
        sms("sent", "Hi back", System.currentTimeMillis() - 60_000)
        // An inbox MMS whose only address carries header 137 is expected to resolve as incoming
        // from peer.
        mms(thread, 1, 132, yesterday + 3_600_000, "Picture caption", peer to 137)

        // Provider notices are dropped so only separators and messages are compared: dates as
        // LocalDate, messages by text.
        val rows = load(thread).snapshot.rows.filterNot { it is ProviderNotice }
        // The caption, an hour after "Hello", sorts between it and today's reply.
        assertEquals(listOf(LocalDate.now().minusDays(1), "Hello", "Picture caption", LocalDate.now(), "Hi back"),
            rows.map { (it as? DateSeparator)?.date ?: (it as MessageItem).message.text })
        val mmsRow = (rows[2] as MessageItem).message
        assertEquals(Transport.MMS, mmsRow.id.source)
        assertEquals(MessageDirection.INCOMING to peer, mmsRow.direction to mmsRow.sender)
        assertEquals(MessageStatus.SENT, (rows[4] as MessageItem).message.status)
    }

    @Test
    fun aDeliveryReportCountsForItsSentMmsAndARejectedOneDoesNot() {
        val thread = sms("inbox", "Hello", yesterday)
        // A sent MMS to two recipients with message id "m-1"; reports are tied to it through the
        // same m_id.
        val sent = mms(thread, 2, 128, yesterday + 60_000, "Photo", "+15550002222" to 151, "+15550003333" to 151, extra = arrayOf("m_id" to "m-1"))
        // A report from one of the two recipients.
        mms(thread, 1, 134, yesterday + 120_000, null, "+15550002222" to 151, extra = arrayOf("m_id" to "m-1", "st" to 129))
        // A report from a party the message was not sent to is left out.
        mms(thread, 1, 134, yesterday + 180_000, null, "+15550009999" to 151, extra = arrayOf("m_id" to "m-1", "st" to 129))

        val message = load(thread).snapshot.rows.filterIsInstance<MessageItem>().single { it.message.id == TimelineMessageId(Transport.MMS, sent) }.message
        // The expected state counts two recipients and one matching report. The stray report adds
        // nothing.
        assertEquals(MmsReceiptState(2, 1, 1, 0, 0, 0, 0, 0), message.mmsReceiptState)
        assertEquals(MessageDirection.OUTGOING, message.direction)
    }

    @Test
    fun markThreadReadMarksTheThreadsSmsAndMmsRead() {
        val thread = sms("inbox", "Unread", yesterday)
        mms(thread, 1, 132, yesterday + day / 2, "Unread picture", peer to 137)

        // Marking succeeds for a thread holding one unread SMS and one unread MMS.
        assertEquals(MarkReadSuccess, runBlocking { PruneReport(app) {}.markThreadRead(thread) })
        for (table in listOf("sms", "mms")) {
            resolver.query(Uri.parse("content://$table"), arrayOf("read"), "thread_id = ?", arrayOf(thread.toString()), null)!!.use {
                // Each row of the thread in both tables must now read 1.
                while (it.moveToNext()) assertEquals(1, it.getInt(0))
            }
        }
    }

    @Test
    fun messagesOfOneSenderInOneShownMinuteGroup() {
        val thread = sms("inbox", "One", yesterday)
        sms("inbox", "Two", yesterday + 30_000)
        sms("inbox", "Later", yesterday + 300_000)

        val positions = load(thread).snapshot.rows.filterIsInstance<MessageItem>().map { it.groupPosition }
        // "One" and "Two" share the minute 09:00, so they become FIRST and LAST. "Later", five
        // minutes on, stands alone.
        assertEquals(listOf(GroupPosition.FIRST, GroupPosition.LAST, GroupPosition.SINGLE), positions)
    }

    @Test
    fun aProviderChangeReachesTheReportsListener() {
        var changes = 0
        val report = PruneReport(app) { changes++ }
        resolver.registerContentObserver(Uri.parse("content://mms-sms/"), true, report.refreshRunnable)
        sms("inbox", "New", System.currentTimeMillis())
        ShadowLooper.idleMainLooper()
        assertTrue(changes > 0)
    }

    @Test
    fun theIncomingJournalMarksAGivenUpDownloadFailedAndADoneOneQuiet() {
        val thread = sms("inbox", "Hello", yesterday)
        val waiting = mms(thread, 1, 130, yesterday + 60_000, null, peer to 137)
        val done = mms(thread, 1, 132, yesterday + 120_000, "Done", peer to 137)
        // record_a leaves the waiting placeholder awaiting manual retry with raw failure 4.
        // record_b maps placeholder 9999 to the retrieved message as complete.
        app.getSharedPreferences("incoming_mms_operations", 0).edit()
            .putString("record_a", """{"placeholder":$waiting,"state":"AWAITING_MANUAL_RETRY","failure":{"code":"IO","raw":4}}""")
            .putString("record_b", """{"placeholder":9999,"retrieved":$done,"state":"COMPLETE"}""").commit()

        val rows = load(thread).snapshot.rows
        val failed = rows.filterIsInstance<MessageItem>().single { it.message.id == TimelineMessageId(Transport.MMS, waiting) }.message
        // The given-up download shows as FAILED, with the raw failure value as its error code.
        assertEquals(MessageStatus.FAILED to 4, failed.status to failed.errorCode)
        // The complete record and its retrieved message raise no notice.
        assertEquals(emptyList<ThreadRow>(), rows.filterIsInstance<ProviderNotice>())
    }

    @Test
    fun anOrdinaryReceivedMmsRaisesNoStatesNoticeUnlessTheJournalCannotBeRead() {
        grantMessagingAccess()
        val thread = sms("inbox", "Hello", yesterday)
        // Downloaded before the app handled MMS: the incoming journal has no record of it.
        mms(thread, 1, 132, yesterday + 60_000, "Picture caption", peer to 137)
        // Launches the app's start screen, whose inbox row opens the thread.
        val main = StartApp.launch().get()
        // The thread's notices once its message shows; a second opening first shows the cached rows, so it waits for [expected].
        fun opened(expected: List<ThreadRow>): List<ThreadRow> {
            Screens.tapOnlyInboxRow(main)
            // The activity is built from the intent the inbox tap started.
            val screen = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val rows = { screen.messageAdapter.currentList }
            // The wait's timeout is swallowed, so the assertion reports the notices actually shown
            // rather than a timeout.
            runCatching { Screens.idleUntil { rows().any { (it as? MessageItem)?.message?.text == "Picture caption" } && rows().filterIsInstance<ProviderNotice>() == expected } }
            return rows().filterIsInstance<ProviderNotice>()
        }
        assertEquals(emptyList<ThreadRow>(), opened(emptyList()))

        // An unreadable record makes the journal unreadable, and the reopened thread then shows
        // the MmsUseImage notice.
        app.getSharedPreferences("incoming_mms_operations", 0).edit().putString("record_x", "{unreadable").commit()
        val notice = listOf(ProviderNotice(NoticeKind.MmsUseImage))
        assertEquals(notice, opened(notice))
    }

    @Test
    fun aReceivedMmsWithoutOneSenderStaysAnUnresolvedRowWithItsIssue() {
        val thread = sms("inbox", "Hello", yesterday)
        // Two addresses both carry the sender header 137, so no single sender can be chosen.
        val broken = mms(thread, 1, 132, yesterday + 60_000, "Lost", peer to 137, "+15550004444" to 137)

        val row = load(thread).snapshot.rows.filterIsInstance<MessageItem>().single { it.message.id.source == Transport.MMS }.message
        assertEquals(TimelineMessageId(Transport.MMS, broken), row.id)
        // The row stays with direction UNKNOWN and no text, and keeps the read issue.
        assertEquals(MessageDirection.UNKNOWN to null, row.direction to row.text)
        assertEquals(listOf(ProviderIssue("Could not read addr: not one sender")), row.providerIssues)
    }
}
