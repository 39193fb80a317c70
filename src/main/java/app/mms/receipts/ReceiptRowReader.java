/*
 * Reads one MMS report row from a Cursor into an MmsReportControlHeader. The constructor resolves
 * every column index or TypedColumn once, so readRow can then be called for each row the cursor
 * moves to. readRow checks values as it goes and throws MalformedReportException, carrying the row
 * id, on the first missing or out-of-range value.
 */
package app.mms.receipts;

import app.provider.TypedColumn;

import android.database.Cursor;


public final class ReceiptRowReader {
    public final int id;
    public final int threadId;
    public final int date;
    public final int messageBox;
    public final int read;
    public final int seen;
    public final TypedColumn messageId;
    public final int messageType;
    public final int version;
    public final int subscriptionId;
    public final int status;
    public final int readStatus;
    public final TypedColumn transactionId;
    public final TypedColumn creator;

    /**
     * The indices are tied to this cursor's column layout, so readRow must be given the same
     * cursor or one with identical columns.
     */
    public ReceiptRowReader(Cursor cursor) {
        this.id = MmsRowParser.columnIndex(cursor, "_id");
        this.threadId = MmsRowParser.columnIndex(cursor, "thread_id");
        this.date = MmsRowParser.columnIndex(cursor, "date");
        this.messageBox = MmsRowParser.columnIndex(cursor, "msg_box");
        this.read = MmsRowParser.columnIndex(cursor, "read");
        this.seen = MmsRowParser.columnIndex(cursor, "seen");
        this.messageId = new TypedColumn(cursor, "jenna_action_message_id", 4);
        this.messageType = MmsRowParser.columnIndex(cursor, "m_type");
        this.version = MmsRowParser.columnIndex(cursor, "v");
        this.subscriptionId = MmsRowParser.columnIndex(cursor, "sub_id");
        this.status = MmsRowParser.columnIndex(cursor, "st");
        this.readStatus = MmsRowParser.columnIndex(cursor, "read_status");
        this.transactionId = new TypedColumn(cursor, "jenna_action_transaction_id", 4);
        this.creator = new TypedColumn(cursor, "jenna_action_creator", 4);
    }

    // Reads the current cursor row; read and seen flags must be 0 or 1.
    public final MmsReportControlHeader readRow(Cursor cursor) {
        // The id is read first with null as its row context, since no id is known yet; every later
        // read receives the id so its failures can name the row.
        long rowId = MmsRowParser.readPositiveLong(cursor, this.id, null);
        Long boxedRowId = rowId;
        Long threadIdValue = MmsRowParser.readOptionalLong(cursor, this.threadId, boxedRowId);
        // The thread id and date are required, so a null from the optional reader is turned into a
        // malformed-row failure here.
        if (threadIdValue == null) {
            throw new MalformedReportException(boxedRowId);
        }
        long thread = threadIdValue;
        Long dateValue = MmsRowParser.readOptionalLong(cursor, this.date, boxedRowId);
        if (dateValue == null) {
            throw new MalformedReportException(boxedRowId);
        }
        long dateMillis = dateValue;
        // Zero is accepted as a date; only negative values are rejected.
        if (dateMillis < 0L) {
            throw new MalformedReportException(boxedRowId);
        }
        int box = MmsRowParser.readInt(cursor, this.messageBox, boxedRowId);
        int readValue = MmsRowParser.readInt(cursor, this.read, boxedRowId);
        // isRead starts false and becomes true only for 1, while isSeen starts true and becomes
        // false only for 0; any other value, such as 2, throws for either flag.
        boolean isRead = false;
        boolean isSeen = true;
        if (readValue != 0) {
            if (readValue != 1) {
                throw new MalformedReportException(boxedRowId);
            }
            isRead = true;
        }
        int seenValue = MmsRowParser.readInt(cursor, this.seen, boxedRowId);
        if (seenValue != 0) {
            if (seenValue != 1) {
                throw new MalformedReportException(boxedRowId);
            }
        } else {
            isSeen = false;
        }
        String messageIdValue = MmsRowParser.readNonBlankText(cursor, this.messageId, rowId);
        int type = MmsRowParser.readInt(cursor, this.messageType, boxedRowId);
        int versionValue = MmsRowParser.readInt(cursor, this.version, boxedRowId);
        // The subscription, status and read-status values stay as nullable Integers and pass into
        // the header unchanged.
        Integer subscription = MmsRowParser.readOptionalNonNegativeInt(cursor, this.subscriptionId, rowId);
        Integer statusValue = MmsRowParser.readOptionalInt(cursor, this.status, boxedRowId);
        Integer readStatusValue = MmsRowParser.readOptionalInt(cursor, this.readStatus, boxedRowId);
        // The transaction id and creator both go through readHexEncodedText with the same 256
        // argument.
        String transaction = MmsRowParser.readHexEncodedText(cursor, this.transactionId, rowId, 256);
        String creatorValue = MmsRowParser.readHexEncodedText(cursor, this.creator, rowId, 256);
        // The argument order must match the MmsReportControlHeader constructor exactly, since
        // several neighbouring parameters share a type and a swap would still compile.
        return new MmsReportControlHeader(rowId, thread, dateMillis, box, isRead, isSeen, messageIdValue, type, versionValue,
                subscription, statusValue, readStatusValue, transaction, creatorValue);
    }
}
