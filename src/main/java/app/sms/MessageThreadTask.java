/*
 * Each instance does one operation on one thread, selected by type and run by invoke. It can read
 * the thread's SMS rows from the Telephony provider into a frozen list of Message wrapped in
 * Success. It can set unread rows to read and seen and report how many changed. Or it can check a
 * RecoveryStore's current state for the thread's record. The first constructor takes the type as
 * given, and the second always uses the RecoveryStore path.
 */
package app.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import app.arrays.ArrayHelpers;
import app.builders.GrowableList;
import app.core.UnexpectedStateException;
import app.draft.DispatchRecord;
import app.draft.FailedState;
import app.draft.FailedWithReasonOutcome;
import app.draft.Found;
import app.draft.NotFoundResult;
import app.draft.RecoveryFailure;
import app.draft.RecoveryState;
import app.draft.RecoveryStore;
import app.draft.SuccessState;
import app.functions.ThrowingSupplier;
import app.listing.Lists;
import app.messaging3.Message;
import app.messaging3.MessageKind;
import app.messaging3.MessageKinds;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Loads the messages of a thread (type 0), marks a thread as read (type 1)
 * or looks up the single record of a thread in a recovery store (type 2).
 */
public final class MessageThreadTask implements ThrowingSupplier
{
    public final int type;
    /**
     * Thread to act on. Only type 1 checks that it is positive.
     */
    public final long threadId;
    /**
     * Holds an SmsMessageStore for types 0 and 1 and a RecoveryStore for type 2; invoke casts it
     * according to type.
     */
    public final Object target;

    /**
     * Any type other than 0 or 1 sends invoke down the RecoveryStore branch.
     */
    public MessageThreadTask(long threadId, SmsMessageStore smsProvider, int type)
    {
        this.type = type;
        this.threadId = threadId;
        target = smsProvider;
    }

    public MessageThreadTask(RecoveryStore store, long threadId)
    {
        type = 2;
        target = store;
        this.threadId = threadId;
    }

    @Override
    public final Object invoke()
    {
        switch (type)
        {
            case 0:
            {
                // Excludes rows whose type column is 3. Ordering by date and then _id keeps rows
                // with equal dates in a stable order.
                String[] selectionArgs = {String.valueOf(threadId), "3"};
                SmsMessageStore provider = (SmsMessageStore) target;
                Uri uri = Telephony.Sms.CONTENT_URI;
                String[] projection = SmsMessageStore.messageColumns;
                Cursor cursor = provider.getResolver().query(uri, projection, "thread_id = ? AND type != ?", selectionArgs, "date ASC, _id ASC");
                // A null cursor from the resolver becomes a Failure holding NullCursor instead of
                // an exception.
                if (cursor == null)
                {
                    return new Failure(NullCursor.INSTANCE);
                }
                // try-with-resources closes the cursor on every exit, including when a column
                // lookup throws.
                try (Cursor rows = cursor)
                {
                    // Column indices are looked up once before the loop. A missing column makes
                    // getColumnIndexOrThrow throw IllegalArgumentException.
                    int idColumn = rows.getColumnIndexOrThrow("_id");
                    int threadColumn = rows.getColumnIndexOrThrow("thread_id");
                    int addressColumn = rows.getColumnIndexOrThrow("address");
                    int bodyColumn = rows.getColumnIndexOrThrow("body");
                    int dateColumn = rows.getColumnIndexOrThrow("date");
                    int dateSentColumn = rows.getColumnIndexOrThrow("date_sent");
                    int readColumn = rows.getColumnIndexOrThrow("read");
                    int typeColumn = rows.getColumnIndexOrThrow("type");
                    int statusColumn = rows.getColumnIndexOrThrow("status");
                    int subIdColumn = rows.getColumnIndexOrThrow("sub_id");
                    GrowableList messages = Lists.newGrowable();
                    while (rows.moveToNext())
                    {
                        int messageType = rows.getInt(typeColumn);
                        int status = rows.getInt(statusColumn);
                        long id = rows.getLong(idColumn);
                        long messageThreadId = rows.getLong(threadColumn);
                        String address = rows.getString(addressColumn);
                        // A null address or body becomes an empty string, so Message never gets
                        // null for either.
                        if (address == null)
                        {
                            address = "";
                        }
                        String body = rows.getString(bodyColumn);
                        if (body == null)
                        {
                            body = "";
                        }
                        long date = rows.getLong(dateColumn);
                        long dateSent = rows.getLong(dateSentColumn);
                        // Only a stored value of exactly 1 counts as read. 0 or any other number
                        // gives false.
                        boolean read = rows.getInt(readColumn) == 1;
                        int subId = rows.getInt(subIdColumn);
                        // The kind is derived from both the type and status columns together.
                        MessageKind kind = MessageKinds.of(messageType, status);
                        messages.add(new Message(id, messageThreadId, address, body, date, dateSent, read, subId, kind));
                    }
                    GrowableList loaded = Lists.freeze(messages);
                    return new Success(loaded);
                }
            }
            case 1:
            {
                ContentValues values = new ContentValues();
                Integer one = 1;
                values.put("read", one);
                values.put("seen", one);
                long threadId = this.threadId;
                // Zero or a negative id throws IllegalArgumentException before the resolver is
                // called.
                if (threadId <= 0L)
                {
                    throw new IllegalArgumentException("threadId must be positive");
                }
                // Only rows whose type column is 1 match. The extra clause skips rows already read
                // and seen, so the count covers only rows that changed, for example 0 for a thread
                // that was fully read.
                Collection selectionArgs = ArrayHelpers.toList(new String[]{String.valueOf(threadId), "1"});
                int updated = ((SmsMessageStore) target).getResolver().update(Telephony.Sms.CONTENT_URI, values,
                        "thread_id = ? AND type = ? AND (read IS NULL OR read != 1 OR seen IS NULL OR seen != 1)",
                        (String[]) selectionArgs.toArray(new String[0]));
                return new Success(new MarkReadResult(updated, threadId));
            }
            default:
            {
                // Any state that is neither FailedState nor SuccessState throws
                // UnexpectedStateException.
                RecoveryState state = ((RecoveryStore) target).currentState();
                if (!(state instanceof FailedState))
                {
                    if (!(state instanceof SuccessState))
                    {
                        throw new UnexpectedStateException();
                    }
                    ArrayList records = ((SuccessState) state).records;
                    int size = records.size();
                    // Only a record that is the single one of the thread counts as found.
                    boolean found = false;
                    Object match = null;
                    Object candidate = null;
                    int index = 0;
                    // A second matching record breaks out early and leaves match null. Match is
                    // set only when the end is reached after exactly one hit. With records for
                    // threads 5, 7, 5 and threadId 5, the second 5 breaks the loop and
                    // NotFoundResult is returned. With 5, 7 the result is Found of the first
                    // record.
                    while (true)
                    {
                        if (index >= size)
                        {
                            if (found)
                            {
                                match = candidate;
                            }
                            break;
                        }
                        Object record = records.get(index);
                        index++;
                        if (((DispatchRecord) record).threadId != threadId)
                        {
                            continue;
                        }
                        if (found)
                        {
                            break;
                        }
                        found = true;
                        candidate = record;
                    }
                    DispatchRecord single = (DispatchRecord) match;
                    return single != null ? new Found(single) : NotFoundResult.INSTANCE;
                }
                // The failure of a FailedState is passed on in FailedWithReasonOutcome rather than
                // thrown.
                RecoveryFailure failure = ((FailedState) state).failure;
                return new FailedWithReasonOutcome(failure);
            }
        }
    }
}
