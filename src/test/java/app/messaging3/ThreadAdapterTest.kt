/*
 * Binds each row of a ThreadAdapter by hand and reads its views to check several things: date
 * headers, the provider notice, the side and sender for each direction, status text, the retry
 * button and the MMS receipt summary. The adapter is built with a retry callback that records what
 * it receives, so a click on a row's retry button can be checked against that list. Rows are read
 * straight after submitList, with no idling in between.
 */
package app.messaging3

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.mms.receipts.MmsReceiptState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadAdapterTest {
    private val retried = ArrayList<Any?>()
    private val adapter = ThreadAdapter { retried.add(it) }
    private val parent = FrameLayout(RuntimeEnvironment.getApplication())

    private fun message(transport: Transport, id: Long, direction: MessageDirection, status: MessageStatus?,
                        receipt: MmsReceiptState? = null, retry: Boolean = false) =
        UnifiedTimelineMessage(TimelineMessageId(transport, id), 1L, 1_700_000_000_000L, direction, "+15550001", null,
            "body $id", status, providerIssues = emptyList(), smsRetryAvailable = retry, mmsReceiptState = receipt)

    /**
     * Creates a holder of the view type at that position and binds it as the RecyclerView would,
     * so each call gives a fresh view for one row.
     */
    private fun bound(position: Int): RecyclerView.ViewHolder =
        adapter.onCreateViewHolder(parent, adapter.getItemViewType(position)).also { adapter.onBindViewHolder(it, position) }

    private fun row(position: Int) = (bound(position) as AudioMessageViewHolder).binding

    /**
     * Yields null for any view that is not VISIBLE, so an assertion of null means the view is
     * hidden rather than blank.
     */
    private fun shown(view: TextView) = if (view.visibility == View.VISIBLE) view.text.toString() else null

    @Test
    fun rowsShowDateHeadersDirectionStatusAndReceipts() {
        // The older date is nine days back, so it gets neither "Today" nor "Yesterday" and shows
        // in the locale's medium date format.
        val today = LocalDate.now()
        val older = today.minusDays(9)
        adapter.submitList(listOf(
            ProviderNotice(NoticeKind.MmsReceiptUnusable),
            DateSeparator(older),
            MessageItem(message(Transport.SMS, 4, MessageDirection.INCOMING, MessageStatus.RECEIVED), GroupPosition.FIRST),
            MessageItem(message(Transport.SMS, 5, MessageDirection.OUTGOING, MessageStatus.FAILED, retry = true), GroupPosition.SINGLE),
            DateSeparator(today.minusDays(1)),
            DateSeparator(today),
            // Three recipients: two delivered (one of them read), one not yet reported.
            MessageItem(message(Transport.MMS, 4, MessageDirection.OUTGOING, MessageStatus.SENT,
                MmsReceiptState(3, 2, 2, 0, 0, 1, 1, 0)), GroupPosition.LAST),
        ))
        assertEquals("MMS delivery and read reports are unavailable", (bound(0).itemView as TextView).text.toString())
        assertEquals(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(older), (bound(1).itemView as TextView).text.toString())
        assertEquals("Yesterday", (bound(4).itemView as TextView).text.toString())
        assertEquals("Today", (bound(5).itemView as TextView).text.toString())

        val incoming = row(2)
        // Masking with RELATIVE_HORIZONTAL_GRAVITY_MASK drops the vertical bits, so START and END
        // are compared on their own.
        assertEquals(Gravity.START, incoming.getRoot().gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals("+15550001", shown(incoming.senderText))
        // A group's first message carries no time, and a received one no status.
        assertEquals(null, shown(incoming.timestampText))
        assertEquals(null, shown(incoming.statusText))

        val failedSms = row(3)
        assertEquals(Gravity.END, failedSms.getRoot().gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals(null, shown(failedSms.senderText))
        assertEquals("Not sent", shown(failedSms.statusText))
        // The failed SMS was built with retry available, and its click hands the message id 5 to
        // the callback.
        failedSms.retryButton.performClick()
        assertEquals(listOf<Any?>(5L), retried)

        val mms = row(6)
        assertEquals("Sent", shown(mms.statusText))
        assertEquals("Delivered to 2 of 3 · Read by 1 of 3", shown(mms.receiptText))
        // The MMS row was built without retry and is sent rather than failed, so it offers no
        // retry button.
        assertEquals(View.GONE, mms.retryButton.visibility)
    }

    @Test
    fun receiptLineWeighsFailuresOverDeliveriesAndReadsOverDeletions() {
        // Starts from an empty list before each single-message list, so position 0 holds the
        // message just built.
        fun receipt(state: MmsReceiptState?): String? {
            adapter.submitList(null)
            adapter.submitList(listOf(MessageItem(message(Transport.MMS, 9, MessageDirection.OUTGOING, MessageStatus.SENT, state), GroupPosition.SINGLE)))
            return shown(row(0).receiptText)
        }
        assertEquals("Delivery failed for 1 of 2 · Deleted without being read", receipt(MmsReceiptState(2, 2, 1, 1, 0, 1, 0, 1)))
        assertEquals("Delivered to all · Read by all", receipt(MmsReceiptState(2, 2, 2, 0, 0, 2, 2, 0)))
        assertEquals("Delivery pending", receipt(MmsReceiptState(2, 1, 0, 0, 1, 0, 0, 0)))
        // A state with nothing to report and a missing state both leave the receipt line hidden.
        assertEquals(null, receipt(MmsReceiptState(2, 0, 0, 0, 0, 0, 0, 0)))
        assertEquals(null, receipt(null))
    }
}
