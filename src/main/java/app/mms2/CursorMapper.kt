/*
 * Turns the rows of a cursor into MMS header snapshots and message records. Column indices are
 * resolved once, in the constructor, so one mapper serves every row of the cursor it was built
 * from. It is not meant for a cursor with a different projection. header substitutes a default or
 * null for each absent or null column. map first insists on a positive id and then builds on
 * header.
 */
package app.mms2

import android.database.Cursor
import android.provider.Telephony

/**
 * Reads MMS header rows (the columns of [MmsCursorHelper.HEADER_PROJECTION], looked up once per
 * cursor): as a header snapshot, or as a message record without its addresses and parts.
 */
internal class CursorMapper(cursor: Cursor) {
    /**
     * Each index is -1 when the cursor lacks the column; longOrNull then gives null, so an absent
     * column reads as a missing value instead of throwing.
     */
    private val id = cursor.getColumnIndex(Telephony.Mms._ID)
    private val threadId = cursor.getColumnIndex(Telephony.Mms.THREAD_ID)
    private val messageType = cursor.getColumnIndex(Telephony.Mms.MESSAGE_TYPE)
    private val messageBox = cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX)
    private val date = cursor.getColumnIndex(Telephony.Mms.DATE)
    private val subject = cursor.getColumnIndex(Telephony.Mms.SUBJECT)
    private val subscriptionId = cursor.getColumnIndex(Telephony.Mms.SUBSCRIPTION_ID)
    private val size = cursor.getColumnIndex(Telephony.Mms.MESSAGE_SIZE)
    private val priority = cursor.getColumnIndex(Telephony.Mms.PRIORITY)
    private val read = cursor.getColumnIndex(Telephony.Mms.READ)

    /**
     * messageId is passed in, not read here, so the caller decides which id the row has. A missing
     * m_type and msg_box both default to 0, which matches no case in DownloadNotificationState.of,
     * so that status becomes null. A date of 12 becomes 12000 ms before timestampOf. A negative
     * subscription becomes null, and read is true only for exactly 1.
     */
    fun header(row: Cursor, messageId: Long): MmsMessageHeaderSnapshot =
        MmsMessageHeaderSnapshot(
            messageId = messageId,
            threadId = row.longOrNull(threadId),
            messageType = row.longOrNull(messageType)?.toInt() ?: 0,
            messageBox = row.longOrNull(messageBox)?.toInt() ?: 0,
            // The provider keeps MMS dates in seconds.
            timestampMillis = row.longOrNull(date)?.let { MmsMessageHeaderSnapshot.timestampOf(it * 1000L) },
            subject = if (subject >= 0 && !row.isNull(subject)) row.getString(subject) else null,
            subscriptionId = row.longOrNull(subscriptionId)?.toInt()?.takeIf { it >= 0 },
            sizeBytes = row.longOrNull(size) ?: 0L,
            priority = row.longOrNull(priority)?.toInt(),
            read = row.longOrNull(read) == 1L,
        )

    /** The row's message with no addresses, parts or issues read; a row without an id is malformed. */
    fun map(row: Cursor): MessageRecord {
        // Only an id above 0 counts; a null, absent, 0 or negative id goes to MmsCursorHelper.fail
        // as a field error on _ID.
        val messageId = row.longOrNull(id)?.takeIf { it > 0L }
            ?: MmsCursorHelper.fail(MmsCursorHelper.createFieldError(null, Telephony.Mms._ID, "missing message id"))
        // Building the record from header keeps both readings of a row alike; a missing timestamp
        // becomes 0 and a missing thread id becomes KnownThread(0).
        val header = header(row, messageId)
        return MessageRecord(
            messageId = messageId,
            timestampMillis = header.timestampMillis ?: 0L,
            text = header.subject,
            sizeBytes = header.sizeBytes,
            subId = header.subscriptionId?.toLong(),
            priority = header.priority,
            read = header.read,
            status = DownloadNotificationState.of(header.messageType, header.messageBox),
            threadIdentity = KnownThread(header.threadId ?: 0L),
            addresses = emptyList(),
            parts = emptyList(),
            displayIssues = emptyList(),
        )
    }

    /**
     * Checking the index handles both a column the cursor lacks (-1) and an SQL NULL, which
     * getLong would otherwise turn into a number.
     */
    private fun Cursor.longOrNull(index: Int): Long? =
        index.takeIf { it >= 0 && !isNull(it) }?.let(::getLong)
}
